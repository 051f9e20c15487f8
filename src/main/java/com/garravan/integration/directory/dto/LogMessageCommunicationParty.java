/*
 * Ties one LogMessageItem to a communication party given by its PartyID token. The collection
 * holds these under the element name LogMessageParty, and JAXB reads and writes the fields
 * directly in PartyID, LogMessageItem order.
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
 * <p>Java class for LogMessageCommunicationParty complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageCommunicationParty", propOrder = {
        "partyID",
        "logMessageItem"
})
public class LogMessageCommunicationParty implements Serializable {

    // Whitespace is collapsed only on reading: " P1 " in the XML arrives as "P1", while
    // setPartyID(" P1 ") is marshalled with its spaces intact.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "PartyID")
    @XmlSchemaType(name = "token")
    protected String partyID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public String getPartyID() {
        return partyID;
    }

    public void setPartyID(String value) {
        this.partyID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
