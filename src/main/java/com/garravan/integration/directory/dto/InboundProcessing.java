/*
 * Binds inbound processing settings as six elements in fixed order. These are a communication
 * channel reference, a schema-validation flag, a virus-scan token, a sender interface software
 * component version token, and then two lists: single-value GenericProperty entries and
 * GenericPropertyTable entries. Scalars use getter–setter pairs. Both lists are reached only
 * through their lazy getters, which create them on demand and return the field itself, so
 * additions are marshalled.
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
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InboundProcessing complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InboundProcessing", propOrder = {
        "communicationChannel",
        "schemaValidationIndicator",
        "virusScan",
        "senderInterfaceSoftwareComponentVersion",
        "adapterSpecificAttribute",
        "adapterSpecificTableAttribute"
})
public class InboundProcessing implements Serializable {

    // The channel is a nested CommunicationChannelID object, and null omits the element.
    @XmlElement(name = "CommunicationChannel")
    protected CommunicationChannelID communicationChannel;
    // Boxed, so an absent element stays null instead of becoming false. Callers face three states:
    // true, false and unset.
    @XmlElement(name = "SchemaValidationIndicator")
    protected Boolean schemaValidationIndicator;
    // The virus-scan setting is a free token collapsed on unmarshal, and this class does not
    // restrict its values.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "VirusScan")
    @XmlSchemaType(name = "token")
    protected String virusScan;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SenderInterfaceSoftwareComponentVersion")
    @XmlSchemaType(name = "token")
    protected String senderInterfaceSoftwareComponentVersion;
    // Single-value entries go in this list and table-shaped entries in the next. Both marshal
    // after the four scalar elements, with all simple entries written before any table entry.
    @XmlElement(name = "AdapterSpecificAttribute")
    protected List<GenericProperty> adapterSpecificAttribute;
    @XmlElement(name = "AdapterSpecificTableAttribute")
    protected List<GenericPropertyTable> adapterSpecificTableAttribute;

    public CommunicationChannelID getCommunicationChannel() {
        return communicationChannel;
    }

    public void setCommunicationChannel(CommunicationChannelID value) {
        this.communicationChannel = value;
    }

    // Despite the is prefix, this returns the boxed field. It is null when the element was absent,
    // so unboxing it directly, as in an if condition, throws NullPointerException.
    public Boolean isSchemaValidationIndicator() {
        return schemaValidationIndicator;
    }

    public void setSchemaValidationIndicator(Boolean value) {
        this.schemaValidationIndicator = value;
    }

    public String getVirusScan() {
        return virusScan;
    }

    public void setVirusScan(String value) {
        this.virusScan = value;
    }

    public String getSenderInterfaceSoftwareComponentVersion() {
        return senderInterfaceSoftwareComponentVersion;
    }

    public void setSenderInterfaceSoftwareComponentVersion(String value) {
        this.senderInterfaceSoftwareComponentVersion = value;
    }

    /**
     * Returns the live list of adapterSpecificAttribute entries, created on first use; there is no setter.
     */
    public List<GenericProperty> getAdapterSpecificAttribute() {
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
