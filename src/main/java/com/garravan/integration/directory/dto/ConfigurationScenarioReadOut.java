/*
 * Binds a complex type holding zero or more ConfigurationScenario elements followed by an optional
 * LogMessageCollection, written in that order. Unlike the ID lists beside it, the entries are
 * nested bound objects with no adapter or schema type, and callers fill them through the lazy
 * getter.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ConfigurationScenarioReadOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationScenarioReadOut", propOrder = {
        "configurationScenario",
        "logMessageCollection"
})
public class ConfigurationScenarioReadOut {

    // Entries keep document order. An empty list writes no ConfigurationScenario element, exactly
    // as a null field would.
    @XmlElement(name = "ConfigurationScenario")
    protected List<ConfigurationScenario> configurationScenario;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of configurationScenario entries, created on first use; there is no setter.
     */
    public List<ConfigurationScenario> getConfigurationScenario() {
        if (configurationScenario == null) {
            configurationScenario = new ArrayList<>();
        }
        return this.configurationScenario;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    // The log collection is independent of the scenario list, and setting it to null drops the
    // element from the output.
    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
