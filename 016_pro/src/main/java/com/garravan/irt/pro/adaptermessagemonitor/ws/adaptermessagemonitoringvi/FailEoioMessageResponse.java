package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;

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
 *         &lt;element name="Response" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}AdminActionResult"/>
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
@XmlRootElement(name = "failEoioMessageResponse")
public class FailEoioMessageResponse {

    // This holds a single AdminActionResult, not a list. namespace = "" makes the Response element
    // unqualified. An xsi:nil or absent Response leaves this field null, so check it before
    // reading successful.
    @XmlElement(name = "Response", namespace = "", required = true, nillable = true)
    protected AdminActionResult response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link AdminActionResult }
     */
    public AdminActionResult getResponse() {
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link AdminActionResult }
     */
    public void setResponse(AdminActionResult value) {
        this.response = value;
    }

}
