/*
 * Wraps a repeated BusinessComponentID element holding CommunicationComponentID values, so a list
 * of component IDs can be bound as one XML type.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessComponentIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessComponentIdentifierCollection", propOrder = {
        "businessComponentID"
})
public class BusinessComponentIdentifierCollection {

    @XmlElement(name = "BusinessComponentID")
    protected List<CommunicationComponentID> businessComponentID;

    /**
     * Returns the live list of businessComponentID entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentID> getBusinessComponentID() {
        // The field stays null when unmarshalling found no BusinessComponentID elements, so the
        // list is made here and the getter never returns null.
        if (businessComponentID == null) {
            businessComponentID = new ArrayList<>();
        }
        return this.businessComponentID;
    }

}
