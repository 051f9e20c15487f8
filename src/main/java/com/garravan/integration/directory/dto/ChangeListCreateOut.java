/*
 * Binds the ChangeListCreateOut XML type: a ChangeListID wrapper object and an optional
 * LogMessageCollection, written in that order. JAXB sets both fields directly and leaves each null
 * when its element is absent.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChangeListCreateOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeListCreateOut", propOrder = {
        "changeListID",
        "logMessageCollection"
})
public class ChangeListCreateOut {

    // This is a ChangeListID object rather than a string, so the identifier text sits one element
    // deeper, inside a nested ChangeListID element.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
