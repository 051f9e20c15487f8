/*
 * Binds the InterfaceDeterminationReadOut complex type: a list of full InterfaceDetermination
 * entries followed by a LogMessageCollection, in that order. It has the layout of
 * InterfaceDeterminationOpenForEditOut without the ChangeListID, and JAXB fills both fields
 * directly.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InterfaceDeterminationReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationReadOut", propOrder = {
        "interfaceDetermination",
        "logMessageCollection"
})
public class InterfaceDeterminationReadOut {

    // Entries arrive in document order, and an empty list marshals to no InterfaceDetermination
    // elements.
    @XmlElement(name = "InterfaceDetermination")
    protected List<InterfaceDetermination> interfaceDetermination;
    // Null when no LogMessageCollection element was present, so callers must check it before use.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of interfaceDetermination entries, created on first use; there is no setter.
     */
    public List<InterfaceDetermination> getInterfaceDetermination() {
        if (interfaceDetermination == null) {
            interfaceDetermination = new ArrayList<>();
        }
        return this.interfaceDetermination;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
