/*
 * Carries a communication channel definition for XML binding: identity and language data, adapter
 * and protocol settings, attribute collections, a module process and optional party identifiers.
 * Fields are bound directly and marshalled in the sixteen-entry propOrder. A new field must also
 * be added to that array, or JAXB reports an error when the context is built. Single values go
 * through setters, while the two attribute collections are lists filled through their getters.
 * Null fields and empty lists are not written.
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
 * <p>Java class for RestrictedCommunicationChannel complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedCommunicationChannel", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "communicationChannelID",
        "adapterMetadata",
        "direction",
        "transportProtocol",
        "transportProtocolVersion",
        "messageProtocol",
        "messageProtocolVersion",
        "adapterEngineName",
        "adapterSpecificAttribute",
        "adapterSpecificTableAttribute",
        "moduleProcess",
        "senderIdentifier",
        "receiverIdentifier"
})
public class RestrictedCommunicationChannel implements Serializable {

    // Read with whitespace collapsed, like the other token strings in this class; a value set from
    // Java is marshalled as given.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "AdministrativeData")
    protected RestrictedObjectAdministrativeData administrativeData;
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    @XmlElement(name = "CommunicationChannelID")
    protected CommunicationChannelID communicationChannelID;
    @XmlElement(name = "AdapterMetadata")
    protected DesignObjectID adapterMetadata;
    // Direction is read and written through the CommunicationChannelDirection type rather than as
    // free text, although its schema type is declared as token.
    @XmlElement(name = "Direction")
    @XmlSchemaType(name = "token")
    protected CommunicationChannelDirection direction;
    // The four protocol strings and the engine name all pass through the collapsing adapter, so a
    // version read as "  1.0 " is stored as "1.0".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "TransportProtocol")
    @XmlSchemaType(name = "token")
    protected String transportProtocol;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "TransportProtocolVersion")
    @XmlSchemaType(name = "token")
    protected String transportProtocolVersion;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MessageProtocol")
    @XmlSchemaType(name = "token")
    protected String messageProtocol;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MessageProtocolVersion")
    @XmlSchemaType(name = "token")
    protected String messageProtocolVersion;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "AdapterEngineName")
    @XmlSchemaType(name = "token")
    protected String adapterEngineName;
    // Each AdapterSpecificAttribute element becomes one GenericProperty entry in document order.
    // Entries that repeat a name are kept side by side, because the list does no checking.
    @XmlElement(name = "AdapterSpecificAttribute")
    protected List<GenericProperty> adapterSpecificAttribute;
    // Table-valued attributes have their own list and element name. Because of propOrder, they are
    // always written after every plain AdapterSpecificAttribute element.
    @XmlElement(name = "AdapterSpecificTableAttribute")
    protected List<GenericPropertyTable> adapterSpecificTableAttribute;
    @XmlElement(name = "ModuleProcess")
    protected ModuleProcess moduleProcess;
    // Sender and receiver identifiers share the ChannelAdditionalIdentifier type, so only the
    // element name separates them. Calling the wrong setter silently moves the data to the other
    // element.
    @XmlElement(name = "SenderIdentifier")
    protected ChannelAdditionalIdentifier senderIdentifier;
    @XmlElement(name = "ReceiverIdentifier")
    protected ChannelAdditionalIdentifier receiverIdentifier;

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

    public CommunicationChannelID getCommunicationChannelID() {
        return communicationChannelID;
    }

    public void setCommunicationChannelID(CommunicationChannelID value) {
        this.communicationChannelID = value;
    }

    public DesignObjectID getAdapterMetadata() {
        return adapterMetadata;
    }

    public void setAdapterMetadata(DesignObjectID value) {
        this.adapterMetadata = value;
    }

    public CommunicationChannelDirection getDirection() {
        return direction;
    }

    // Passing null omits Direction on marshal instead of writing an empty value.
    public void setDirection(CommunicationChannelDirection value) {
        this.direction = value;
    }

    public String getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(String value) {
        this.transportProtocol = value;
    }

    public String getTransportProtocolVersion() {
        return transportProtocolVersion;
    }

    public void setTransportProtocolVersion(String value) {
        this.transportProtocolVersion = value;
    }

    public String getMessageProtocol() {
        return messageProtocol;
    }

    public void setMessageProtocol(String value) {
        this.messageProtocol = value;
    }

    public String getMessageProtocolVersion() {
        return messageProtocolVersion;
    }

    public void setMessageProtocolVersion(String value) {
        this.messageProtocolVersion = value;
    }

    public String getAdapterEngineName() {
        return adapterEngineName;
    }

    public void setAdapterEngineName(String value) {
        this.adapterEngineName = value;
    }

    /**
     * Returns the live list of adapterSpecificAttribute entries, created on first use; there is no setter.
     */
    public List<GenericProperty> getAdapterSpecificAttribute() {
        // A getter call made only to read still leaves an empty list in the field. That list
        // marshals to no elements, so the output does not change.
        if (adapterSpecificAttribute == null) {
            adapterSpecificAttribute = new ArrayList<>();
        }
        return this.adapterSpecificAttribute;
    }

    /**
     * Returns the live list of adapterSpecificTableAttribute entries, created on first use; there is no setter.
     */
    public List<GenericPropertyTable> getAdapterSpecificTableAttribute() {
        // With no setter, replacing the table attributes means calling clear() on this list and
        // then addAll(); the caller's list itself is never stored.
        if (adapterSpecificTableAttribute == null) {
            adapterSpecificTableAttribute = new ArrayList<>();
        }
        return this.adapterSpecificTableAttribute;
    }

    public ModuleProcess getModuleProcess() {
        return moduleProcess;
    }

    public void setModuleProcess(ModuleProcess value) {
        this.moduleProcess = value;
    }

    public ChannelAdditionalIdentifier getSenderIdentifier() {
        return senderIdentifier;
    }

    public void setSenderIdentifier(ChannelAdditionalIdentifier value) {
        this.senderIdentifier = value;
    }

    public ChannelAdditionalIdentifier getReceiverIdentifier() {
        return receiverIdentifier;
    }

    public void setReceiverIdentifier(ChannelAdditionalIdentifier value) {
        this.receiverIdentifier = value;
    }

}
