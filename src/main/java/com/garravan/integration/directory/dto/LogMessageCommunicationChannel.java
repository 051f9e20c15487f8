/*
 * Ties one LogMessageItem to the communication channel it is about, identified by a structured
 * CommunicationChannelID rather than a single token. JAXB binds the two fields directly and writes
 * CommunicationChannelID first.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for LogMessageCommunicationChannel complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageCommunicationChannel", propOrder = {
        "communicationChannelID",
        "logMessageItem"
})
public class LogMessageCommunicationChannel implements Serializable {

    // Held by reference: the setter stores the given object without copying it, so later changes
    // to that object show up here and in the marshalled output.
    @XmlElement(name = "CommunicationChannelID")
    protected CommunicationChannelID communicationChannelID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public CommunicationChannelID getCommunicationChannelID() {
        return communicationChannelID;
    }

    public void setCommunicationChannelID(CommunicationChannelID value) {
        this.communicationChannelID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
