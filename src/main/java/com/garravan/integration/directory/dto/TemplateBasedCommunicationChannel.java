/*
 * Describes a communication channel defined from a channel template: language, descriptions, the
 * channel key, the template reference and single adapter attributes. Unlike the agreement classes,
 * it has no administrative data and no table attributes. JAXB binds the fields directly in
 * propOrder sequence. Unset scalars are omitted, and both lists are created on the first getter
 * call.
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
 * <p>Java class for TemplateBasedCommunicationChannel complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TemplateBasedCommunicationChannel", propOrder = {
        "masterLanguage",
        "description",
        "communicationChannelID",
        "channelTemplate",
        "adapterSpecificAttribute"
})
public class TemplateBasedCommunicationChannel implements Serializable {

    // Whitespace is collapsed when read from XML.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    @XmlElement(name = "CommunicationChannelID")
    protected CommunicationChannelID communicationChannelID;
    // Template reference as a DesignObjectID, a type distinct from the CommunicationChannelID key
    // of the channel itself.
    @XmlElement(name = "ChannelTemplate")
    protected DesignObjectID channelTemplate;
    // Holds only GenericProperty entries; this type has no list for table-shaped attributes.
    @XmlElement(name = "AdapterSpecificAttribute")
    protected List<GenericProperty> adapterSpecificAttribute;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(String value) {
        this.masterLanguage = value;
    }

    /**
     * Returns the live list of description entries, created on first use; there is no setter.
     */
    public List<LONGDescription> getDescription() {
        // The field is null before this check if nothing has set it. Afterwards the same list is
        // returned each time, and items added to it are marshalled.
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public CommunicationChannelID getCommunicationChannelID() {
        return communicationChannelID;
    }

    public void setCommunicationChannelID(CommunicationChannelID value) {
        this.communicationChannelID = value;
    }

    public DesignObjectID getChannelTemplate() {
        return channelTemplate;
    }

    public void setChannelTemplate(DesignObjectID value) {
        this.channelTemplate = value;
    }

    /**
     * Returns the live list of adapterSpecificAttribute entries, created on first use; there is no setter.
     */
    public List<GenericProperty> getAdapterSpecificAttribute() {
        // A missing AdapterSpecificAttribute element in the XML also ends up as an empty list
        // here.
        if (adapterSpecificAttribute == null) {
            adapterSpecificAttribute = new ArrayList<>();
        }
        return this.adapterSpecificAttribute;
    }

}
