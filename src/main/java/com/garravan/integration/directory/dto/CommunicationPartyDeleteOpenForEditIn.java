/*
 * Carries a change list ID and any number of party IDs as XML: first the ID, then one PartyID
 * element per list entry. Callers set the change list ID and append IDs to the live list from
 * getPartyID(). Nothing checks for duplicates or empty strings.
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
 * <p>Java class for CommunicationPartyDeleteOpenForEditIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartyDeleteOpenForEditIn", propOrder = {
        "changeListID",
        "partyID"
})
public class CommunicationPartyDeleteOpenForEditIn {

    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    // On a list field the adapter applies to each element, so every PartyID value is
    // whitespace-collapsed on read.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected List<String> partyID;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of partyID entries, created on first use; there is no setter.
     */
    public List<String> getPartyID() {
        if (partyID == null) {
            partyID = new ArrayList<>();
        }
        return this.partyID;
    }

}
