/*
 * Binds a repeated BusinessSystemID element of CommunicationComponentID values as one XML type,
 * letting a set of business system IDs travel together.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessSystemIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessSystemIdentifierCollection", propOrder = {
        "businessSystemID"
})
public class BusinessSystemIdentifierCollection {

    @XmlElement(name = "BusinessSystemID")
    protected List<CommunicationComponentID> businessSystemID;

    /**
     * Returns the live list of businessSystemID entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentID> getBusinessSystemID() {
        // Null until unmarshalling finds an element or this check first runs, so the getter never
        // returns null.
        if (businessSystemID == null) {
            businessSystemID = new ArrayList<>();
        }
        return this.businessSystemID;
    }

}
