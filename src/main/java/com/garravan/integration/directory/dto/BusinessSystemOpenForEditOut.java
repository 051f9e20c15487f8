/*
 * Response with the change list, the full BusinessSystem objects and the log messages, bound to
 * the BusinessSystemOpenForEditOut XML type in that order.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for BusinessSystemOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessSystemOpenForEditOut", propOrder = {
        "changeListID",
        "businessSystem",
        "logMessageCollection"
})
public class BusinessSystemOpenForEditOut {

    // Bound to the ChangeListID type, while the matching requests hold the change list as a
    // String.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    @XmlElement(name = "BusinessSystem")
    protected List<BusinessSystem> businessSystem;
    // May be null if the response had no LogMessageCollection element, so check it before reading.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of businessSystem entries, created on first use; there is no setter.
     */
    public List<BusinessSystem> getBusinessSystem() {
        // An empty list stands for a response with no BusinessSystem elements, so iteration needs
        // no null check.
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
