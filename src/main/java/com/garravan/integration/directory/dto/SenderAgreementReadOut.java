/*
 * Read response holding full SenderAgreement objects plus the log messages. JAXB binds it field by
 * field, in propOrder sequence.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SenderAgreementReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderAgreementReadOut", propOrder = {
        "senderAgreement",
        "logMessageCollection"
})
public class SenderAgreementReadOut {

    @XmlElement(name = "SenderAgreement")
    protected List<SenderAgreement> senderAgreement;
    // Null when no log collection was returned. Unlike the agreement list, it is not created
    // lazily.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of senderAgreement entries, created on first use; there is no setter.
     */
    public List<SenderAgreement> getSenderAgreement() {
        // Returns an empty list, never null, when the response carried no SenderAgreement element.
        // The same list comes back on later calls.
        if (senderAgreement == null) {
            senderAgreement = new ArrayList<>();
        }
        return this.senderAgreement;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
