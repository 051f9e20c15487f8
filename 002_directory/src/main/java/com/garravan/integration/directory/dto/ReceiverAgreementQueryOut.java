package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverAgreementQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementQueryOut", propOrder = {
        "receiverAgreementID",
        "logMessageCollection"
})
public class ReceiverAgreementQueryOut {

    // Field access means JAXB fills these fields itself. propOrder writes every
    // ReceiverAgreementID before the LogMessageCollection.
    @XmlElement(name = "ReceiverAgreementID")
    protected List<MessageHeaderID> receiverAgreementID;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Gets the value of the receiverAgreementID property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverAgreementID property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverAgreementID().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MessageHeaderID }
     */
    public List<MessageHeaderID> getReceiverAgreementID() {
        // Never returns null. An absent element and an empty result therefore both read as an
        // empty list, and the list returned is the stored one.
        if (receiverAgreementID == null) {
            receiverAgreementID = new ArrayList<>();
        }
        return this.receiverAgreementID;
    }

    /**
     * Gets the value of the logMessageCollection property.
     *
     * @return possible object is
     * {@link LogMessageCollection }
     */
    public LogMessageCollection getLogMessageCollection() {
        // Null when the response carried no LogMessageCollection element.
        return logMessageCollection;
    }

    /**
     * Sets the value of the logMessageCollection property.
     *
     * @param value allowed object is
     *              {@link LogMessageCollection }
     */
    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
