package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ReceiverAgreementReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverAgreementReadOut", propOrder = {
        "receiverAgreement",
        "logMessageCollection"
})
public class ReceiverAgreementReadOut {

    // Each agreement marshals as its own repeated ReceiverAgreement element. All of them come
    // before LogMessageCollection, as propOrder requires.
    @XmlElement(name = "ReceiverAgreement")
    protected List<ReceiverAgreement> receiverAgreement;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Gets the value of the receiverAgreement property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the receiverAgreement property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReceiverAgreement().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReceiverAgreement }
     */
    public List<ReceiverAgreement> getReceiverAgreement() {
        // Never returns null. The list created here is stored and shared, so an absent element and
        // an empty result look the same to callers.
        if (receiverAgreement == null) {
            receiverAgreement = new ArrayList<>();
        }
        return this.receiverAgreement;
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
