/*
 * Binds the CommunicationChannelQueryIn XML type around one optional CommunicationChannelID
 * element, whereas the read request takes a list.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CommunicationChannelQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationChannelQueryIn", propOrder = {
        "communicationChannelID"
})
public class CommunicationChannelQueryIn {

    // A single key: a null part inside it writes no element for that part, and a null key writes
    // nothing at all.
    @XmlElement(name = "CommunicationChannelID")
    protected CommunicationChannelID communicationChannelID;

    public CommunicationChannelID getCommunicationChannelID() {
        return communicationChannelID;
    }

    public void setCommunicationChannelID(CommunicationChannelID value) {
        this.communicationChannelID = value;
    }

}
