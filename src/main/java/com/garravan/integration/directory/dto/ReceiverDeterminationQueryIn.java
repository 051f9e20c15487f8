/*
 * Carries a single receiver determination ID as query input. It holds at most one ID, whereas the
 * read and delete inputs take a list.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReceiverDeterminationQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationQueryIn", propOrder = {
        "receiverDeterminationID"
})
public class ReceiverDeterminationQueryIn {

    // Null until set. When it is null, JAXB writes no ReceiverDeterminationID element.
    @XmlElement(name = "ReceiverDeterminationID")
    protected MessageHeaderID receiverDeterminationID;

    public MessageHeaderID getReceiverDeterminationID() {
        return receiverDeterminationID;
    }

    public void setReceiverDeterminationID(MessageHeaderID value) {
        this.receiverDeterminationID = value;
    }

}
