/*
 * Binds the same eight elements as IntegratedConfiguration, in the same order, plus a trailing
 * AdvancedSettings element. The receivers element is Receivers750 instead of Receivers. The two
 * classes share no supertype, so moving data between them takes field-by-field copying, and the
 * receivers object must be converted because the types differ. Repeated parts are reached through
 * lazy getters that return the live lists, and all other parts go through getter–setter pairs.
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
 * <p>Java class for IntegratedConfiguration750 complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfiguration750", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "integratedConfigurationID",
        "inboundProcessing",
        "receivers",
        "receiverInterfaces",
        "outboundProcessing",
        "advancedSettings"
})
public class IntegratedConfiguration750 implements Serializable {

    // The master language is a token collapsed on unmarshal.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "AdministrativeData")
    protected ObjectAdministrativeData administrativeData;
    // Entries are LONGDescription objects kept in document order. Callers add to the list from the
    // getter, since there is no setter.
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    // The configuration's key is a nested MessageHeaderID. equals is not overridden here, so
    // comparing two instances compares identity, not keys.
    @XmlElement(name = "IntegratedConfigurationID")
    protected MessageHeaderID integratedConfigurationID;
    @XmlElement(name = "InboundProcessing")
    protected InboundProcessing inboundProcessing;
    // This differs from IntegratedConfiguration: the setter accepts only Receivers750, so a
    // Receivers object read elsewhere cannot be assigned without conversion.
    @XmlElement(name = "Receivers")
    protected Receivers750 receivers;
    @XmlElement(name = "ReceiverInterfaces")
    protected List<ReceiverInterfaces> receiverInterfaces;
    @XmlElement(name = "OutboundProcessing")
    protected List<OutboundProcessing> outboundProcessing;
    // Marshalled last, after every outbound processing entry, as propOrder requires. A null value
    // omits the element.
    @XmlElement(name = "AdvancedSettings")
    protected AdvancedSettings advancedSettings;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(String value) {
        this.masterLanguage = value;
    }

    public ObjectAdministrativeData getAdministrativeData() {
        return administrativeData;
    }

    public void setAdministrativeData(ObjectAdministrativeData value) {
        this.administrativeData = value;
    }

    /**
     * Returns the live list of description entries, created on first use; there is no setter.
     */
    public List<LONGDescription> getDescription() {
        // An absent Description element leaves the field null. Creating the list here, instead of
        // returning a fresh one each time, keeps additions in the object.
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public MessageHeaderID getIntegratedConfigurationID() {
        return integratedConfigurationID;
    }

    public void setIntegratedConfigurationID(MessageHeaderID value) {
        this.integratedConfigurationID = value;
    }

    public InboundProcessing getInboundProcessing() {
        return inboundProcessing;
    }

    public void setInboundProcessing(InboundProcessing value) {
        this.inboundProcessing = value;
    }

    public Receivers750 getReceivers() {
        return receivers;
    }

    public void setReceivers(Receivers750 value) {
        this.receivers = value;
    }

    /**
     * Returns the live list of receiverInterfaces entries, created on first use; there is no setter.
     */
    public List<ReceiverInterfaces> getReceiverInterfaces() {
        if (receiverInterfaces == null) {
            receiverInterfaces = new ArrayList<>();
        }
        return this.receiverInterfaces;
    }

    /**
     * Returns the live list of outboundProcessing entries, created on first use; there is no setter.
     */
    public List<OutboundProcessing> getOutboundProcessing() {
        // Outbound entries are stored and written in the order added; nothing ties them to
        // receiver interface entries.
        if (outboundProcessing == null) {
            outboundProcessing = new ArrayList<>();
        }
        return this.outboundProcessing;
    }

    public AdvancedSettings getAdvancedSettings() {
        return advancedSettings;
    }

    // The advanced settings are independent of the other parts, and clearing them with null
    // removes the element from output.
    public void setAdvancedSettings(AdvancedSettings value) {
        this.advancedSettings = value;
    }
}
