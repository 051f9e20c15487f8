/*
 * Ties one LogMessageItem to a communication component identified by a structured
 * CommunicationComponentID. The collection reuses this class for business systems, business
 * components and integration processes, so the element name around an instance, not the instance
 * itself, says which kind it is.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;

/**
 * <p>Java class for LogMessageCommunicationComponent complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageCommunicationComponent", propOrder = {
        "communicationComponentID",
        "logMessageItem"
})
public class LogMessageCommunicationComponent implements Serializable {

    // Either field may be null; JAXB then omits that child element when writing.
    @XmlElement(name = "CommunicationComponentID")
    protected CommunicationComponentID communicationComponentID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public CommunicationComponentID getCommunicationComponentID() {
        return communicationComponentID;
    }

    public void setCommunicationComponentID(CommunicationComponentID value) {
        this.communicationComponentID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
