/*
 * Binds the CommunicationChannelQueryOut XML type: one CommunicationChannelID element per returned
 * key, then an optional LogMessageCollection. JAXB fills the fields directly. The keys come back
 * as value objects whose equality covers party, component and channel.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationChannelQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationChannelQueryOut", propOrder = {
        "communicationChannelID",
        "logMessageCollection"
})
public class CommunicationChannelQueryOut {

    // Keeps document order and keeps duplicates, though Lombok equality lets callers collapse them
    // with a set.
    @XmlElement(name = "CommunicationChannelID")
    protected List<CommunicationChannelID> communicationChannelID;
    // Null when no LogMessageCollection element was received.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of communicationChannelID entries, created on first use; there is no setter.
     */
    public List<CommunicationChannelID> getCommunicationChannelID() {
        if (communicationChannelID == null) {
            communicationChannelID = new ArrayList<>();
        }
        return this.communicationChannelID;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
