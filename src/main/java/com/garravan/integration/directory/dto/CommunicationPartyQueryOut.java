/*
 * Holds a query result: the party IDs found, one PartyID element each, followed by a log message
 * collection. JAXB fills the ID list and the log field directly. Callers read the IDs through the
 * live list, which is empty rather than null when no PartyID elements were present.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationPartyQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartyQueryOut", propOrder = {
        "partyID",
        "logMessageCollection"
})
public class CommunicationPartyQueryOut {

    // Each returned ID is collapsed on read, so padded values come back trimmed.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected List<String> partyID;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of partyID entries, created on first use; there is no setter.
     */
    public List<String> getPartyID() {
        if (partyID == null) {
            partyID = new ArrayList<>();
        }
        return this.partyID;
    }

    // Null when the result had no LogMessageCollection element.
    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
