/*
 * Binds an optional Sender and an optional Receiver, both CommunicationPartnerExtractor objects,
 * with the sender marshalled first. Each is read and replaced on its own through its getter–setter
 * pair, and setting one never touches the other.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for HeaderMapping complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HeaderMapping", propOrder = {
        "sender",
        "receiver"
})
public class HeaderMapping implements Serializable {

    // Both fields share one type, so the same object can be assigned to both; it is then written
    // out twice, once under each element name.
    @XmlElement(name = "Sender")
    protected CommunicationPartnerExtractor sender;
    @XmlElement(name = "Receiver")
    protected CommunicationPartnerExtractor receiver;

    public CommunicationPartnerExtractor getSender() {
        return sender;
    }

    public void setSender(CommunicationPartnerExtractor value) {
        this.sender = value;
    }

    public CommunicationPartnerExtractor getReceiver() {
        return receiver;
    }

    public void setReceiver(CommunicationPartnerExtractor value) {
        this.receiver = value;
    }

}
