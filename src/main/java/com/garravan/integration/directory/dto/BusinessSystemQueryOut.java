/*
 * Binds the BusinessSystemQueryOut XML type: every BusinessSystemID element comes first, then one
 * optional LogMessageCollection, the order propOrder fixes. Because of field access, JAXB reads
 * and fills the fields itself instead of calling the accessors. Callers therefore read the IDs
 * from the list the getter returns and the log through its getter.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessSystemQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessSystemQueryOut", propOrder = {
        "businessSystemID",
        "logMessageCollection"
})
public class BusinessSystemQueryOut {

    // Stays null until the getter runs, and a null list and an empty list alike write no
    // BusinessSystemID element.
    @XmlElement(name = "BusinessSystemID")
    protected List<CommunicationComponentID> businessSystemID;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of businessSystemID entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentID> getBusinessSystemID() {
        if (businessSystemID == null) {
            businessSystemID = new ArrayList<>();
        }
        return this.businessSystemID;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
