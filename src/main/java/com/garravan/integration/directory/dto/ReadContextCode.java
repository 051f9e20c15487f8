/*
 * Enumerates the two read contexts with the exact XML string for each, which JAXB uses through
 * @XmlEnumValue when mapping to and from the ReadContext element.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReadContextCode: which version of an object a read returns.
 */
@XmlType(name = "ReadContextCode")
@XmlEnum
public enum ReadContextCode {

    /**
     * The user's own view, including objects open in the user's change lists.
     */
    @XmlEnumValue("User")
    USER("User"),
    /**
     * The active (activated) version only.
     */
    @XmlEnumValue("Active")
    ACTIVE("Active");

    private final String value;

    ReadContextCode(String v) {
        value = v;
    }

    /**
     * Returns the XML spelling, such as "Active" for ACTIVE, not the Java constant name.
     */
    public String value() {
        return value;
    }

}
