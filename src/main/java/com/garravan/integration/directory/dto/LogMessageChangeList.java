/*
 * Pairs a change-list identifier with one LogMessageItem, so a log entry can be tied to the change
 * list it concerns. JAXB binds both fields directly and writes ChangeListID before LogMessageItem,
 * as the propOrder requires.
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
 * <p>Java class for LogMessageChangeList complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageChangeList", propOrder = {
        "changeListID",
        "logMessageItem"
})
public class LogMessageChangeList implements Serializable {

    // When reading, the adapter trims the token and folds inner whitespace runs into one space, so
    // "  CL   1 " is stored as "CL 1". Values set from Java are written out unchanged.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
