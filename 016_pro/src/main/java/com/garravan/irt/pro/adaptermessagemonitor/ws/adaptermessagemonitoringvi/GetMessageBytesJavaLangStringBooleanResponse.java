package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 

 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Response" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "response"
})
@XmlRootElement(name = "getMessageBytesJavaLangStringBooleanResponse")
public class GetMessageBytesJavaLangStringBooleanResponse {

    // The base64Binary content arrives already decoded as raw bytes. This field has no namespace =
    // "", so unlike GetLoggedMessageBytesResponse, Response here takes the package's default
    // qualification.
    @XmlElement(name = "Response", required = true, nillable = true)
    protected byte[] response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getResponse() {
        // The same array is returned, not a copy. A nil Response yields null.
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setResponse(byte[] value) {
        this.response = value;
    }

}
