/*
 * Binds the CommunicationChannelOpenForEditOut XML type: a nested ChangeListID, one full
 * CommunicationChannel element per channel, then an optional LogMessageCollection, in propOrder's
 * order. JAXB fills the fields directly, and callers read the channels through the lazy getter.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationChannelOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationChannelOpenForEditOut", propOrder = {
        "changeListID",
        "communicationChannel",
        "logMessageCollection"
})
public class CommunicationChannelOpenForEditOut {

    // An object wrapper, so the identifier text sits in a ChangeListID element nested inside this
    // one; read it with getChangeListID().getChangeListID() after a null check.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    // Full CommunicationChannel objects, unlike the request types, which send only keys or
    // restricted channels.
    @XmlElement(name = "CommunicationChannel")
    protected List<CommunicationChannel> communicationChannel;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of communicationChannel entries, created on first use; there is no setter.
     */
    public List<CommunicationChannel> getCommunicationChannel() {
        if (communicationChannel == null) {
            communicationChannel = new ArrayList<>();
        }
        return this.communicationChannel;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
