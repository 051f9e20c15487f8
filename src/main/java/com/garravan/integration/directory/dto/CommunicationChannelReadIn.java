/*
 * Binds the CommunicationChannelReadIn XML type: an optional ReadContext token, then one
 * CommunicationChannelID element per key, in that order. Callers set the context and add keys to
 * the getter's list, and JAXB marshals the fields directly.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for CommunicationChannelReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationChannelReadIn", propOrder = {
        "readContext",
        "communicationChannelID"
})
public class CommunicationChannelReadIn {

    // Bound as an xs:token enum, and a null value omits the ReadContext element entirely.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    // List order becomes the order of the CommunicationChannelID elements, and an empty list
    // writes none.
    @XmlElement(name = "CommunicationChannelID")
    protected List<CommunicationChannelID> communicationChannelID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

    /**
     * Returns the live list of communicationChannelID entries, created on first use; there is no setter.
     */
    public List<CommunicationChannelID> getCommunicationChannelID() {
        if (communicationChannelID == null) {
            communicationChannelID = new ArrayList<>();
        }
        return this.communicationChannelID;
    }

}
