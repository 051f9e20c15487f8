/*
 * Carries a read context and a list of receiver determination IDs to read, bound by JAXB in that
 * order.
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
 * <p>Java class for ReceiverDeterminationReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationReadIn", propOrder = {
        "readContext",
        "receiverDeterminationID"
})
public class ReceiverDeterminationReadIn {

    // Marshalled as the enum's XML spelling, "User" or "Active". If left null, the element is
    // omitted, and nothing here decides which version is read.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    @XmlElement(name = "ReceiverDeterminationID")
    protected List<MessageHeaderID> receiverDeterminationID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

    /**
     * Returns the live list of receiverDeterminationID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getReceiverDeterminationID() {
        // Add each ID to read with getReceiverDeterminationID().add(id). The same list is returned
        // on every call.
        if (receiverDeterminationID == null) {
            receiverDeterminationID = new ArrayList<>();
        }
        return this.receiverDeterminationID;
    }

}
