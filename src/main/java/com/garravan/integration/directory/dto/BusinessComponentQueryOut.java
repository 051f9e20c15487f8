/*
 * Query response listing the business component IDs returned plus the log messages, bound to the
 * BusinessComponentQueryOut XML type.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessComponentQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessComponentQueryOut", propOrder = {
        "businessComponentID",
        "logMessageCollection"
})
public class BusinessComponentQueryOut {

    // Holds only IDs, so full components need a separate read request such as
    // BusinessComponentReadIn, which takes a list of these IDs.
    @XmlElement(name = "BusinessComponentID")
    protected List<CommunicationComponentID> businessComponentID;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of businessComponentID entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentID> getBusinessComponentID() {
        // Made here when the response carried no IDs, so an empty query result is an empty list
        // rather than null.
        if (businessComponentID == null) {
            businessComponentID = new ArrayList<>();
        }
        return this.businessComponentID;
    }

    // May be null when no LogMessageCollection element came back.
    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
