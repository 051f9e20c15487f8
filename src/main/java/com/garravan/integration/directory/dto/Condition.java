/*
 * Maps a condition as an ordered list of AtomicConditionBlock elements and nothing else; JAXB
 * fills the list field directly, and callers read or extend it through the lazily created live
 * list.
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
 * <p>Java class for Condition complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Condition", propOrder = {
        "atomicConditionBlock"
})
public class Condition implements Serializable {

    @XmlElement(name = "AtomicConditionBlock")
    protected List<AtomicConditionBlock> atomicConditionBlock;

    /**
     * Returns the live list of atomicConditionBlock entries, created on first use; there is no setter.
     */
    public List<AtomicConditionBlock> getAtomicConditionBlock() {
        // With no AtomicConditionBlock in the XML, this returns an empty list rather than null.
        if (atomicConditionBlock == null) {
            atomicConditionBlock = new ArrayList<>();
        }
        return this.atomicConditionBlock;
    }

}
