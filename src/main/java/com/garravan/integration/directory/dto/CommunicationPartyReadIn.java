/*
 * Carries a read input: an optional ReadContextCode followed by the party IDs to read. Callers set
 * the context and append IDs to the live list. Both are written in propOrder order, and neither is
 * checked.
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
 * <p>Java class for CommunicationPartyReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartyReadIn", propOrder = {
        "readContext",
        "partyID"
})
public class CommunicationPartyReadIn {

    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    // Each ID is whitespace-collapsed on read; an empty list writes no PartyID element.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected List<String> partyID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    // Passing null omits the ReadContext element from the output.
    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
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
