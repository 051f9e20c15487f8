/*
 * Binds one LogMessage element that holds at most a single LogMessageItem. JAXB reads and writes
 * the field directly, so the accessor pair serves only Java callers. A null item marshals no child
 * element.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for LogMessage complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessage", propOrder = {
        "logMessageItem"
})
public class LogMessage implements Serializable {

    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
