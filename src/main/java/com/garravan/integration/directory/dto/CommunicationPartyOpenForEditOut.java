/*
 * Holds a result that bundles a ChangeListID object, the communication parties returned with it
 * and a log message collection. JAXB fills all three from XML. The parties are read through a
 * lazily created live list, while the ID and the log collection may be null when their elements
 * are absent.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationPartyOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartyOpenForEditOut", propOrder = {
        "changeListID",
        "communicationParty",
        "logMessageCollection"
})
public class CommunicationPartyOpenForEditOut {

    // Here the change list ID is a ChangeListID object, whereas the input classes carry it as a
    // collapsed string.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    @XmlElement(name = "CommunicationParty")
    protected List<CommunicationParty> communicationParty;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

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
