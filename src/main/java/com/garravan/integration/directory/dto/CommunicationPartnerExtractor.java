/*
 * Describes how to find a communication partner: two Extractor values, one for the party and one
 * for the component, plus scheme and agency strings that qualify the party. JAXB reads and writes
 * the four fields directly, in propOrder order. The accessors only get and set, so any field may
 * be null when its element is absent.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for CommunicationPartnerExtractor complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationPartnerExtractor", propOrder = {
        "communicationParty",
        "communicationPartySchema",
        "communicationPartyAgency",
        "communicationComponent"
})
public class CommunicationPartnerExtractor implements Serializable {

    @XmlElement(name = "CommunicationParty")
    protected Extractor communicationParty;
    // The scheme and agency strings both pass through the collapsing adapter, so when read from
    // XML their surrounding whitespace is trimmed and inner runs of whitespace become a single
    // space.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "CommunicationPartySchema")
    @XmlSchemaType(name = "token")
    protected String communicationPartySchema;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "CommunicationPartyAgency")
    @XmlSchemaType(name = "token")
    protected String communicationPartyAgency;
    @XmlElement(name = "CommunicationComponent")
    protected Extractor communicationComponent;

    // Returns null when the CommunicationParty element was absent from the XML.
    public Extractor getCommunicationParty() {
        return communicationParty;
    }

    public void setCommunicationParty(Extractor value) {
        this.communicationParty = value;
    }

    public String getCommunicationPartySchema() {
        return communicationPartySchema;
    }

    public void setCommunicationPartySchema(String value) {
        this.communicationPartySchema = value;
    }

    public String getCommunicationPartyAgency() {
        return communicationPartyAgency;
    }

    public void setCommunicationPartyAgency(String value) {
        this.communicationPartyAgency = value;
    }

    public Extractor getCommunicationComponent() {
        return communicationComponent;
    }

    public void setCommunicationComponent(Extractor value) {
        this.communicationComponent = value;
    }

}
