/*
 * Ties one LogMessageItem to a process component named by a ProcessComponentID token. JAXB binds
 * the fields directly and writes the identifier before the item, and the collection keeps these
 * entries in their own list.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for LogMessageProcessComponent complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageProcessComponent", propOrder = {
        "processComponentID",
        "logMessageItem"
})
public class LogMessageProcessComponent implements Serializable {

    // Unlike the channel and component entries, the key here is one collapsed token. So " PC  1"
    // in the XML is stored as "PC 1", and the whole identity fits in this string.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ProcessComponentID")
    @XmlSchemaType(name = "token")
    protected String processComponentID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public String getProcessComponentID() {
        return processComponentID;
    }

    public void setProcessComponentID(String value) {
        this.processComponentID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
