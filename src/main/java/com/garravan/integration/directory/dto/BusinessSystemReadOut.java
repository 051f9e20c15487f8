/*
 * Binds the BusinessSystemReadOut XML type: one BusinessSystem element per returned system, then
 * an optional LogMessageCollection, in the order propOrder sets. JAXB fills the fields directly on
 * unmarshalling. Callers reach the systems through the lazily created list and the log through its
 * getter.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessSystemReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessSystemReadOut", propOrder = {
        "businessSystem",
        "logMessageCollection"
})
public class BusinessSystemReadOut {

    @XmlElement(name = "BusinessSystem")
    protected List<BusinessSystem> businessSystem;
    // Null when the response held no LogMessageCollection element, so callers must check it before
    // use.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of businessSystem entries, created on first use; there is no setter.
     */
    public List<BusinessSystem> getBusinessSystem() {
        if (businessSystem == null) {
            businessSystem = new ArrayList<>();
        }
        return this.businessSystem;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
