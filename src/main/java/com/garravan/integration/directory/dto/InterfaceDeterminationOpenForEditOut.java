/*
 * Binds the InterfaceDeterminationOpenForEditOut complex type: a ChangeListID object, a list of
 * full InterfaceDetermination entries and a LogMessageCollection, marshalled in that order. It
 * parallels IntegratedConfigurationOpenForEditOut, and its ChangeListID is the ChangeListID type,
 * not the token string taken by InterfaceDeterminationCreateChangeIn.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InterfaceDeterminationOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationOpenForEditOut", propOrder = {
        "changeListID",
        "interfaceDetermination",
        "logMessageCollection"
})
public class InterfaceDeterminationOpenForEditOut {

    // Left out of the XML when null.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    // Each element is a full InterfaceDetermination, including administrative data and
    // descriptions, kept in document order.
    @XmlElement(name = "InterfaceDetermination")
    protected List<InterfaceDetermination> interfaceDetermination;
    // Null unless a LogMessageCollection element was read or the setter was called.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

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
