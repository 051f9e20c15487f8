/*
 * Query response holding a list of sender agreement keys and the log messages. The full agreements
 * appear only in SenderAgreementReadOut and SenderAgreementOpenForEditOut.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SenderAgreementQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementQueryOut", propOrder = {
        "senderAgreementID",
        "logMessageCollection"
})
public class SenderAgreementQueryOut {

    @XmlElement(name = "SenderAgreementID")
    protected List<MessageHeaderID> senderAgreementID;
    // Stays null if the response had no log collection.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of senderAgreementID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getSenderAgreementID() {
        // A response with no SenderAgreementID element gives an empty list here, not null.
        if (senderAgreementID == null) {
            senderAgreementID = new ArrayList<>();
        }
        return this.senderAgreementID;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
