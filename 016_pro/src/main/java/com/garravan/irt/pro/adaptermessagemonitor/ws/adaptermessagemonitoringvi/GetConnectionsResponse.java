package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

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
@XmlRootElement(name = "getConnectionsResponse")
public class GetConnectionsResponse {

    // Unlike the Response fields marked namespace = "", this one has no namespace override. The
    // element takes this package's default qualification, and a reply that does not match leaves
    // response null.
    @XmlElement(name = "Response", required = true, nillable = true)
    protected ArrayOfString response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link ArrayOfString }
     */
    public ArrayOfString getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link ArrayOfString }
     */
    public void setResponse(ArrayOfString value) {
        this.response = value;
    }

}
