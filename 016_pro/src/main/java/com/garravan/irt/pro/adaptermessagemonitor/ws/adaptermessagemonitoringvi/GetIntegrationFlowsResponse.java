package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfIntegrationFlow;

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
 *         &lt;element name="Response" type="{urn:com.sap.aii.mdt.server.adapterframework.ws}ArrayOfIntegrationFlow"/>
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
@XmlRootElement(name = "getIntegrationFlowsResponse")
public class GetIntegrationFlowsResponse {

    // namespace = "" makes Response unqualified. A nil or absent Response leaves this field null.
    // An empty wrapper instead gives an ArrayOfIntegrationFlow whose getter returns an empty list,
    // so callers must handle both.
    @XmlElement(name = "Response", namespace = "", required = true, nillable = true)
    protected ArrayOfIntegrationFlow response;

    /**
     * Gets the value of the response property.
     *
     * @return possible object is
     * {@link ArrayOfIntegrationFlow }
     */
    public ArrayOfIntegrationFlow getResponse() {
        // Null-check this result before calling getIntegrationFlow().
        return response;
    }

    /**
     * Sets the value of the response property.
     *
     * @param value allowed object is
     *              {@link ArrayOfIntegrationFlow }
     */
    public void setResponse(ArrayOfIntegrationFlow value) {
        this.response = value;
    }

}
