/*
 * Ties one LogMessageItem to a receiver rule identified by a single ReceiverRuleID token rather
 * than by a message header. JAXB binds both fields directly, identifier first, and the collection
 * holds these between receiver and interface determinations.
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
 * <p>Java class for LogMessageReceiverRule complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageReceiverRule", propOrder = {
        "receiverRuleID",
        "logMessageItem"
})
public class LogMessageReceiverRule implements Serializable {

    // Collapsed on reading: leading and trailing whitespace is dropped and inner runs become one
    // space. Values passed to the setter are kept verbatim.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ReceiverRuleID")
    @XmlSchemaType(name = "token")
    protected String receiverRuleID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public String getReceiverRuleID() {
        return receiverRuleID;
    }

    public void setReceiverRuleID(String value) {
        this.receiverRuleID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
