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
 *         &lt;element name="messageKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="retriggerSuccessor" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
    "messageKey",
    "retriggerSuccessor"
})
@XmlRootElement(name = "failEoioMessage")
public class FailEoioMessage {

    // This field is required and nillable, so a null key is written as an xsi:nil element and the
    // element is never omitted.
    @XmlElement(required = true, nillable = true)
    protected String messageKey;
    // This primitive has no annotation, so it is always written and is false unless set. Leaving
    // it unset therefore sends false rather than omitting the flag. propOrder keeps it after
    // messageKey on the wire.
    protected boolean retriggerSuccessor;

    /**
     * Gets the value of the messageKey property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Sets the value of the messageKey property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    /**
     * Gets the value of the retriggerSuccessor property.
     */
    public boolean isRetriggerSuccessor() {
        return retriggerSuccessor;
    }

    /**
     * Sets the value of the retriggerSuccessor property.
     */
    public void setRetriggerSuccessor(boolean value) {
        this.retriggerSuccessor = value;
    }

}
