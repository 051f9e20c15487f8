/*
 * Maps the three XML strings Error, Ignore and Receiver one to one onto constants. JAXB uses the
 * XmlEnumValue texts and value() returns the same text, so both give "Receiver" for RECEIVER.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NoReceiverBehaviour: what happens to a message when no receiver is determined.
 */
@XmlType(name = "NoReceiverBehaviour")
@XmlEnum
public enum NoReceiverBehaviour {

    /**
     * Processing stops with an error.
     */
    @XmlEnumValue("Error")
    ERROR("Error"),
    /**
     * The message is ignored.
     */
    @XmlEnumValue("Ignore")
    IGNORE("Ignore"),
    /**
     * The message goes to the receiver given as NoReceiverReceiver.
     */
    @XmlEnumValue("Receiver")
    RECEIVER("Receiver");

    /**
     * Set once per constant and always equal to that constant's XmlEnumValue text.
     */
    private final String value;

    NoReceiverBehaviour(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

}
