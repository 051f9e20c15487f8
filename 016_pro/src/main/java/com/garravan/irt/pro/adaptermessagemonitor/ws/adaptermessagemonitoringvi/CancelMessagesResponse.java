package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "response"
})
@XmlRootElement(name = "cancelMessagesResponse")
public class CancelMessagesResponse {

    // namespace = "" makes Response an unqualified element. The reply must use exactly that
    // unqualified name, or unmarshalling leaves response null. A nil Response also yields null.
    @XmlElement(name = "Response", namespace = "", required = true, nillable = true)
    protected AdminActionResultMap response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link AdminActionResultMap }
     */
    public AdminActionResultMap getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link AdminActionResultMap }
     */
    public void setResponse(AdminActionResultMap value) {
        this.response = value;
    }

}
