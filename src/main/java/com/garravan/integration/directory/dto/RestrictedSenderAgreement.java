/*
 * Describes a sender agreement in the restricted shape that SenderAgreementCreateChangeIn sends.
 * It matches SenderAgreement element for element, except that its administrative data is the
 * two-token RestrictedObjectAdministrativeData. Unlike the receiver agreement, it has no header
 * mapping. JAXB binds the fields directly in propOrder sequence. Null scalars produce no element,
 * and list members are built lazily by their getters.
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
 * <p>Java class for RestrictedSenderAgreement complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedSenderAgreement", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "senderAgreementID",
        "communicationChannel",
        "adapterSpecificAttribute",
        "adapterSpecificTableAttribute"
})
public class RestrictedSenderAgreement implements Serializable {

    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    // Restricted type, so only the responsible user and folder path can be sent. Copying from a
    // SenderAgreement needs a conversion, because ObjectAdministrativeData is a separate class and
    // cannot be assigned here.
    @XmlElement(name = "AdministrativeData")
    protected RestrictedObjectAdministrativeData administrativeData;
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    // Key of the agreement. The query, read and delete requests address agreements with the same
    // MessageHeaderID type.
    @XmlElement(name = "SenderAgreementID")
    protected MessageHeaderID senderAgreementID;
    @XmlElement(name = "CommunicationChannel")
    protected CommunicationChannelID communicationChannel;
    // Single properties and table properties are separate repeated elements. The propOrder writes
    // all single ones before any table ones.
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
        // Each entry added to this list becomes one Description element, in list order.
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public MessageHeaderID getSenderAgreementID() {
        return senderAgreementID;
    }

    public void setSenderAgreementID(MessageHeaderID value) {
        this.senderAgreementID = value;
    }

    public CommunicationChannelID getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(CommunicationChannelID value) {
        this.communicationChannel = value;
    }

    /**
     * Returns the live list of adapterSpecificAttribute entries, created on first use; there is no setter.
     */
    public List<GenericProperty> getAdapterSpecificAttribute() {
        // Lazy creation means the getter never returns null, even when the unmarshalled XML had no
        // such element.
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
