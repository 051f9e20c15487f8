/*
 * Carries a single party ID for a query, written as one PartyID element.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for CommunicationPartyQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartyQueryIn", propOrder = {
        "partyID"
})
public class CommunicationPartyQueryIn {

    // Holds exactly one value, unlike the read and delete inputs, which take a list; whitespace is
    // collapsed on read.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected String partyID;

    public String getPartyID() {
        return partyID;
    }

    // There is no validation: a null value leaves the PartyID element out when marshalled.
    public void setPartyID(String value) {
        this.partyID = value;
    }

}
