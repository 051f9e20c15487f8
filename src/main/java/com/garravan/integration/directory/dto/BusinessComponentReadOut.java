/*
 * Read response with the full BusinessComponent objects and the service's log messages, bound to
 * the BusinessComponentReadOut XML type.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessComponentReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessComponentReadOut", propOrder = {
        "businessComponent",
        "logMessageCollection"
})
public class BusinessComponentReadOut {

    // Unlike the query response, entries here are complete BusinessComponent objects rather than
    // CommunicationComponentID values.
    @XmlElement(name = "BusinessComponent")
    protected List<BusinessComponent> businessComponent;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of businessComponent entries, created on first use; there is no setter.
     */
    public List<BusinessComponent> getBusinessComponent() {
        // A response without BusinessComponent elements leaves the field null; building it here
        // means an empty read yields an empty list.
        if (businessComponent == null) {
            businessComponent = new ArrayList<>();
        }
        return this.businessComponent;
    }

    // Null when the response had no LogMessageCollection element.
    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
