/*
 * Ties one LogMessageItem to an object keyed by a six-part MessageHeaderID, carried in an element
 * named MessageHeader. The collection uses this class for sender and receiver agreements, direct
 * connections, integrated configurations, and receiver and interface determinations.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for LogMessageMessageHeader complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageMessageHeader", propOrder = {
        "messageHeader",
        "logMessageItem"
})
public class LogMessageMessageHeader implements Serializable {

    // The field and accessor names say MessageHeader although the type is MessageHeaderID, whose
    // toString() and hash() give the key forms.
    @XmlElement(name = "MessageHeader")
    protected MessageHeaderID messageHeader;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public MessageHeaderID getMessageHeader() {
        return messageHeader;
    }

    public void setMessageHeader(MessageHeaderID value) {
        this.messageHeader = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
