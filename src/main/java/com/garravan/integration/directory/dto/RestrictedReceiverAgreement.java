/*
 * Describes a receiver agreement in restricted form: language, the two-token administrative data,
 * descriptions, the agreement key, the channel it uses, an optional header mapping and adapter
 * attributes. JAXB binds the fields directly, so getters and setters play no part in marshalling.
 * The propOrder fixes the element sequence and must keep matching the schema type of the same
 * name. Scalar members stay null until set, and a null member is left out of the XML. List members
 * are created lazily by their getters.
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
 * <p>Java class for RestrictedReceiverAgreement complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedReceiverAgreement", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "receiverAgreementID",
        "communicationChannel",
        "headerMapping",
        "adapterSpecificAttribute",
        "adapterSpecificTableAttribute"
})
public class RestrictedReceiverAgreement implements Serializable {

    // Master language, whitespace-collapsed when read, like the token fields of
    // RestrictedObjectAdministrativeData.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    // Uses the restricted administrative type, which holds only the responsible user and the
    // folder path.
    @XmlElement(name = "AdministrativeData")
    protected RestrictedObjectAdministrativeData administrativeData;
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    @XmlElement(name = "ReceiverAgreementID")
    protected MessageHeaderID receiverAgreementID;
    @XmlElement(name = "CommunicationChannel")
    protected CommunicationChannelID communicationChannel;
    // Optional; when null, no HeaderMapping element is written.
    @XmlElement(name = "HeaderMapping")
    protected HeaderMapping headerMapping;
    // Adapter settings are kept in two lists. Single properties go here and table-shaped
    // properties go in the next list, each written as its own repeated element.
    @XmlElement(name = "AdapterSpecificAttribute")
    protected List<GenericProperty> adapterSpecificAttribute;
    @XmlElement(name = "AdapterSpecificTableAttribute")
    protected List<GenericPropertyTable> adapterSpecificTableAttribute;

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

    public MessageHeaderID getReceiverAgreementID() {
        return receiverAgreementID;
    }

    public void setReceiverAgreementID(MessageHeaderID value) {
        this.receiverAgreementID = value;
    }

    public CommunicationChannelID getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(CommunicationChannelID value) {
        this.communicationChannel = value;
    }

    public HeaderMapping getHeaderMapping() {
        return headerMapping;
    }

    public void setHeaderMapping(HeaderMapping value) {
        this.headerMapping = value;
    }

    /**
     * Returns the live list of adapterSpecificAttribute entries, created on first use; there is no setter.
     */
    public List<GenericProperty> getAdapterSpecificAttribute() {
        // A null field means the element was absent from the XML or nothing was added yet. Either
        // way callers get an empty list, never null, and an empty list writes no elements.
        if (adapterSpecificAttribute == null) {
            adapterSpecificAttribute = new ArrayList<>();
        }
        return this.adapterSpecificAttribute;
    }

    /**
     * Returns the live list of adapterSpecificTableAttribute entries, created on first use; there is no setter.
     */
    public List<GenericPropertyTable> getAdapterSpecificTableAttribute() {
        if (adapterSpecificTableAttribute == null) {
            adapterSpecificTableAttribute = new ArrayList<>();
        }
        return this.adapterSpecificTableAttribute;
    }

}
