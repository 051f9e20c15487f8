/*
 * Binds the ChangeListGetCacheStateOut XML type, which carries only an optional
 * LogMessageCollection; JAXB sets the field directly and leaves it null when the element is
 * missing.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ChangeListGetCacheStateOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeListGetCacheStateOut", propOrder = {
        "logMessageCollection"
})
public class ChangeListGetCacheStateOut {

    // With this field null, marshalling writes no child element at all.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
