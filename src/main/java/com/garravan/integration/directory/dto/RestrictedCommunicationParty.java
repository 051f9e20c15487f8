/*
 * Binds a communication party record to XML with field access: language and administrative data,
 * descriptions, a PartyID token and any number of additional party identifiers. The elements are
 * marshalled in the order of propOrder. PartyID is a single string set directly, while
 * descriptions and identifiers are lists filled through their getters. A null or empty member is
 * left out of the output.
 */
package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for RestrictedCommunicationParty complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedCommunicationParty", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "partyID",
        "partyIdentifier"
})
public class RestrictedCommunicationParty implements Serializable {

    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "AdministrativeData")
    protected RestrictedObjectAdministrativeData administrativeData;
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    // PartyID is collapsed on unmarshal, so "  P1\t" is read as "P1". A string given to setPartyID
    // is stored and written unchanged.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected String partyID;
    // Each PartyIdentifier element becomes one entry in document order. On marshal all entries
    // follow PartyID, as propOrder requires.
    @XmlElement(name = "PartyIdentifier")
    protected List<CommunicationPartyAdditionalIdentifier> partyIdentifier;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(String value) {
        this.masterLanguage = value;
    }

    public RestrictedObjectAdministrativeData getAdministrativeData() {
        return administrativeData;
    }

    public void setAdministrativeData(RestrictedObjectAdministrativeData value) {
        this.administrativeData = value;
    }

    /**
     * Returns the live list of description entries, created on first use; there is no setter.
     */
    public List<LONGDescription> getDescription() {
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public String getPartyID() {
        return partyID;
    }

    public void setPartyID(String value) {
        this.partyID = value;
    }

    /**
     * Returns the live list of partyIdentifier entries, created on first use; there is no setter.
     */
    public List<CommunicationPartyAdditionalIdentifier> getPartyIdentifier() {
        // To swap in a whole new set of identifiers, call clear() on the returned list and then
        // addAll(). Assigning a list is not possible from outside the class.
        if (partyIdentifier == null) {
            partyIdentifier = new ArrayList<>();
        }
        return this.partyIdentifier;
    }

}
