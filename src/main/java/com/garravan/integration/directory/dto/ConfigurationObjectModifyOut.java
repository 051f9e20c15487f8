/*
 * Holds a result made of a ChangeListID object and a log message collection, written in that
 * order. JAXB or the setters set both fields directly, and either may be null when its element is
 * absent. There are no lists here, so nothing is created lazily.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConfigurationObjectModifyOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationObjectModifyOut", propOrder = {
        "changeListID",
        "logMessageCollection"
})
public class ConfigurationObjectModifyOut {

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
