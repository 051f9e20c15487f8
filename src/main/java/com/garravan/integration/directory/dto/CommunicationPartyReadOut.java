/*
 * Holds a read result: the communication parties returned, each a full CommunicationParty,
 * followed by a log message collection. JAXB fills both fields directly. The party list is exposed
 * live and lazily, so callers never get null for it, while the log collection is null when absent.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationPartyReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartyReadOut", propOrder = {
        "communicationParty",
        "logMessageCollection"
})
public class CommunicationPartyReadOut {

    // Parties keep the order of their CommunicationParty elements in the XML.
    @XmlElement(name = "CommunicationParty")
    protected List<CommunicationParty> communicationParty;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of communicationParty entries, created on first use; there is no setter.
     */
    public List<CommunicationParty> getCommunicationParty() {
        if (communicationParty == null) {
            communicationParty = new ArrayList<>();
        }
        return this.communicationParty;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
