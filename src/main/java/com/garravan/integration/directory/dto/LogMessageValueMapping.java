/*
 * Ties one LogMessageItem to a value mapping named by a ValueMappingID token. JAXB fills both
 * fields directly and writes the identifier before the item, and a null field leaves its element
 * out.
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
 * <p>Java class for LogMessageValueMapping complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageValueMapping", propOrder = {
        "valueMappingID",
        "logMessageItem"
})
public class LogMessageValueMapping implements Serializable {

    // Example: an element holding "VM", a tab, a newline and "01" unmarshals to "VM 01", because
    // the adapter turns tabs and newlines into spaces before collapsing them. Setter input is not
    // normalised.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ValueMappingID")
    @XmlSchemaType(name = "token")
    protected String valueMappingID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public String getValueMappingID() {
        return valueMappingID;
    }

    public void setValueMappingID(String value) {
        this.valueMappingID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
