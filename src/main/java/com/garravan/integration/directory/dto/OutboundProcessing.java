/*
 * Describes how a message is sent on to one receiver: the receiver, its interface, the
 * communication channel, whether to validate against the schema, a header mapping, and
 * adapter-specific attributes in single and table form. JAXB fills and reads the fields directly
 * in propOrder order. Single-valued members have plain accessors. The two attribute lists are
 * reached only through getters that create them on demand, so callers add entries with
 * getAdapterSpecificAttribute().add(...).
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for OutboundProcessing complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OutboundProcessing", propOrder = {
        "receiver",
        "receiverInterface",
        "communicationChannel",
        "schemaValidationIndicator",
        "headerMapping",
        "adapterSpecificAttribute",
        "adapterSpecificTableAttribute"
})
public class OutboundProcessing implements Serializable {

    @XmlElement(name = "Receiver")
    protected CommunicationPartnerExtractor receiver;
    @XmlElement(name = "ReceiverInterface")
    protected DesignObjectID receiverInterface;
    @XmlElement(name = "CommunicationChannel")
    protected CommunicationChannelID communicationChannel;
    // A Boolean wrapper rather than boolean, so that an absent element stays null and is left out
    // on marshalling instead of being written as false.
    @XmlElement(name = "SchemaValidationIndicator")
    protected Boolean schemaValidationIndicator;
    @XmlElement(name = "HeaderMapping")
    protected HeaderMapping headerMapping;
    @XmlElement(name = "AdapterSpecificAttribute")
    protected List<GenericProperty> adapterSpecificAttribute;
    @XmlElement(name = "AdapterSpecificTableAttribute")
    protected List<GenericPropertyTable> adapterSpecificTableAttribute;

    public CommunicationPartnerExtractor getReceiver() {
        return receiver;
    }

    public void setReceiver(CommunicationPartnerExtractor value) {
        this.receiver = value;
    }

    public DesignObjectID getReceiverInterface() {
        return receiverInterface;
    }

    public void setReceiverInterface(DesignObjectID value) {
        this.receiverInterface = value;
    }

    public CommunicationChannelID getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(CommunicationChannelID value) {
        this.communicationChannel = value;
    }

    // May return null. Unboxing the result straight into a boolean throws NullPointerException
    // when the element was absent.
    public Boolean isSchemaValidationIndicator() {
        return schemaValidationIndicator;
    }

    public void setSchemaValidationIndicator(Boolean value) {
        this.schemaValidationIndicator = value;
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
        // The field stays null until this getter is first called. JAXB writes no elements for
        // either a null or an empty list, so a new object marshals with no
        // AdapterSpecificAttribute entries either way.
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
