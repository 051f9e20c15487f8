/*
 * Binds one business system record to an XML element through JAXB field access, so JAXB reads and
 * writes the fields directly and the accessors serve only Java callers. On marshal the children
 * are written in the propOrder sequence, from MasterLanguage to OutboundInterface, whatever order
 * the fields were set in. Null single fields and empty lists produce no element. Repeating
 * children are kept in lists that callers fill through the getters, and single children use the
 * setters.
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
 * <p>Java class for RestrictedBusinessSystem complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedBusinessSystem", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "communicationComponentID",
        "additionalIdentifier",
        "inboundInterface",
        "outboundInterface"
})
public class RestrictedBusinessSystem implements Serializable {

    // On unmarshal the collapsing adapter trims the token and reduces inner whitespace runs to one
    // space, so "  EN \n" is read as "EN". A value passed to the setter is written back unchanged.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "AdministrativeData")
    protected RestrictedObjectAdministrativeData administrativeData;
    // Several Description elements may appear; each becomes one list entry, kept in document
    // order.
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    @XmlElement(name = "CommunicationComponentID")
    protected CommunicationComponentID communicationComponentID;
    @XmlElement(name = "AdditionalIdentifier")
    protected List<CommunicationComponentAdditionalIdentifier> additionalIdentifier;
    // Inbound and outbound interfaces share the DesignObjectID type, so only the element name
    // tells them apart in the XML. Adding an entry to the wrong list moves it to the other
    // element.
    @XmlElement(name = "InboundInterface")
    protected List<DesignObjectID> inboundInterface;
    @XmlElement(name = "OutboundInterface")
    protected List<DesignObjectID> outboundInterface;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    // Storing null leaves MasterLanguage out of the marshalled output entirely rather than writing
    // an empty element.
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

    public CommunicationComponentID getCommunicationComponentID() {
        return communicationComponentID;
    }

    public void setCommunicationComponentID(CommunicationComponentID value) {
        this.communicationComponentID = value;
    }

    /**
     * Returns the live list of additionalIdentifier entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentAdditionalIdentifier> getAdditionalIdentifier() {
        if (additionalIdentifier == null) {
            additionalIdentifier = new ArrayList<>();
        }
        return this.additionalIdentifier;
    }

    /**
     * Returns the live list of inboundInterface entries, created on first use; there is no setter.
     */
    public List<DesignObjectID> getInboundInterface() {
        if (inboundInterface == null) {
            inboundInterface = new ArrayList<>();
        }
        return this.inboundInterface;
    }

    /**
     * Returns the live list of outboundInterface entries, created on first use; there is no setter.
     */
    public List<DesignObjectID> getOutboundInterface() {
        if (outboundInterface == null) {
            outboundInterface = new ArrayList<>();
        }
        return this.outboundInterface;
    }

}
