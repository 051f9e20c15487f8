/*
 * Holds a result that bundles a ChangeListID object, the configuration scenarios returned with it
 * and a log message collection, in that XML order. JAXB fills the fields directly. The scenarios
 * are read through a lazily created live list that is never null, while the ID and the log
 * collection may be null when absent.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ConfigurationScenarioOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationScenarioOpenForEditOut", propOrder = {
        "changeListID",
        "configurationScenario",
        "logMessageCollection"
})
public class ConfigurationScenarioOpenForEditOut {

    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    // Entries are full ConfigurationScenario objects, including administrative data and
    // descriptions.
    @XmlElement(name = "ConfigurationScenario")
    protected List<ConfigurationScenario> configurationScenario;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of configurationScenario entries, created on first use; there is no setter.
     */
    public List<ConfigurationScenario> getConfigurationScenario() {
        if (configurationScenario == null) {
            configurationScenario = new ArrayList<>();
        }
        return this.configurationScenario;
    }

    // Null when the result carried no LogMessageCollection element.
    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
