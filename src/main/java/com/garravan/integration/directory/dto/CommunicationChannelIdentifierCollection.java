/*
 * Binds a bare list of channel keys, one CommunicationChannelID element per entry, with no other
 * content.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationChannelIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationChannelIdentifierCollection", propOrder = {
        "communicationChannelID"
})
public class CommunicationChannelIdentifierCollection {

    // JAXB fills this field itself on unmarshalling, so a document with no entries leaves it null,
    // and the getter then returns a fresh empty list.
    @XmlElement(name = "CommunicationChannelID")
    protected List<CommunicationChannelID> communicationChannelID;

    /**
     * Returns the live list of communicationChannelID entries, created on first use; there is no setter.
     */
    public List<CommunicationChannelID> getCommunicationChannelID() {
        if (communicationChannelID == null) {
            communicationChannelID = new ArrayList<>();
        }
        return this.communicationChannelID;
    }

}
