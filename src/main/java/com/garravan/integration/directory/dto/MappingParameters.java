/*
 * Carries the parameters passed to a mapping as three repeated XML elements, String, Integer and
 * Channel, written in that order. String and Channel entries share RestrictedGenericProperty and
 * differ only by element name, while Integer entries use IntegerProperty. There are no setters:
 * callers add through the lazy getters, and JAXB fills the fields directly when reading.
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
 * <p>Java class for MappingParameters complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MappingParameters", propOrder = {
        "string",
        "integer",
        "channel"
})
public class MappingParameters implements Serializable {

    @XmlElement(name = "String")
    protected List<RestrictedGenericProperty> string;
    @XmlElement(name = "Integer")
    protected List<IntegerProperty> integer;
    // This list uses the same element class as string, so an entry moved from getString() to
    // getChannel() is written as a Channel element instead.
    @XmlElement(name = "Channel")
    protected List<RestrictedGenericProperty> channel;

    /**
     * Returns the live list of string entries, created on first use; there is no setter.
     */
    public List<RestrictedGenericProperty> getString() {
        if (string == null) {
            string = new ArrayList<>();
        }
        // The returned list is the field itself, so callers change the marshalled parameters in
        // place.
        return this.string;
    }

    /**
     * Returns the live list of integer entries, created on first use; there is no setter.
     */
    public List<IntegerProperty> getInteger() {
        if (integer == null) {
            integer = new ArrayList<>();
        }
        return this.integer;
    }

    /**
     * Returns the live list of channel entries, created on first use; there is no setter.
     */
    public List<RestrictedGenericProperty> getChannel() {
        if (channel == null) {
            channel = new ArrayList<>();
        }
        return this.channel;
    }

}
