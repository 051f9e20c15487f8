/*
 * Maps the CommunicationChannelDirection XML token to two constants, each carrying its exact XML
 * text.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CommunicationChannelDirection: whether a channel sends into or receives from PI.
 */
@XmlType(name = "CommunicationChannelDirection")
@XmlEnum
public enum CommunicationChannelDirection {

    /**
     * XmlEnumValue, not the constant name, sets the XML text, so SENDER reads and writes as
     * Sender.
     */
    @XmlEnumValue("Sender")
    SENDER("Sender"),
    @XmlEnumValue("Receiver")
    RECEIVER("Receiver");

    private final String value;

    CommunicationChannelDirection(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
