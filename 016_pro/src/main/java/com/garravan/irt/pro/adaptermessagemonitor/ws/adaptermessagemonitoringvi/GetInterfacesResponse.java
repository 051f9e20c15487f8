package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfMessageInterface;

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
@XmlRootElement(name = "getInterfacesResponse")
public class GetInterfacesResponse {

    // This field has no namespace override, so unlike the unqualified Response fields it follows
    // this package's default qualification. A nil Response leaves this field null rather than an
    // empty array.
    @XmlElement(name = "Response", required = true, nillable = true)
    protected ArrayOfMessageInterface response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link ArrayOfMessageInterface }
     */
    public ArrayOfMessageInterface getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link ArrayOfMessageInterface }
     */
    public void setResponse(ArrayOfMessageInterface value) {
        this.response = value;
    }

}
