/*
 * Binds the InterfaceDeterminationQueryOut complex type: a list of InterfaceDeterminationID values
 * followed by a LogMessageCollection. The ID list has the same MessageHeaderID element type as
 * InterfaceDeterminationReadIn, so returned IDs can be added to that type's list without
 * conversion.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InterfaceDeterminationQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationQueryOut", propOrder = {
        "interfaceDeterminationID",
        "logMessageCollection"
})
public class InterfaceDeterminationQueryOut {

    // Document order is kept; an empty result gives an empty list from the getter, not null.
    @XmlElement(name = "InterfaceDeterminationID")
    protected List<MessageHeaderID> interfaceDeterminationID;
    // Null when absent, so check it before reading messages from it.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of interfaceDeterminationID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getInterfaceDeterminationID() {
        if (interfaceDeterminationID == null) {
            interfaceDeterminationID = new ArrayList<>();
        }
        return this.interfaceDeterminationID;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
