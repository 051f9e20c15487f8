/*
 * Groups AtomicCondition entries into one block, bound to the AtomicConditionBlock XML type as a
 * repeated AtomicCondition element.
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
 * <p>Java class for AtomicConditionBlock complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AtomicConditionBlock", propOrder = {
        "atomicCondition"
})
public class AtomicConditionBlock implements Serializable {

    @XmlElement(name = "AtomicCondition")
    protected List<AtomicCondition> atomicCondition;

    /**
     * Returns the live list of atomicCondition entries, created on first use; there is no setter.
     */
    public List<AtomicCondition> getAtomicCondition() {
        // The field stays null when no AtomicCondition elements were read, so it is made here, and
        // changes made to the returned list are what gets marshalled.
        if (atomicCondition == null) {
            atomicCondition = new ArrayList<>();
        }
        return this.atomicCondition;
    }

}
