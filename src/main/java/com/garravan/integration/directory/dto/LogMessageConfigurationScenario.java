/*
 * Ties one LogMessageItem to a configuration scenario named by a ConfigurationScenarioID token.
 * Instances fill the last list of the collection, and JAXB binds the two fields directly, writing
 * the identifier first.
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
 * <p>Java class for LogMessageConfigurationScenario complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageConfigurationScenario", propOrder = {
        "configurationScenarioID",
        "logMessageItem"
})
public class LogMessageConfigurationScenario implements Serializable {

    // The adapter normalises the token only when reading, so an ID read as "Scen  A" becomes "Scen
    // A". Comparisons against IDs taken from elsewhere should expect that collapsed form.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ConfigurationScenarioID")
    @XmlSchemaType(name = "token")
    protected String configurationScenarioID;
    @XmlElement(name = "LogMessageItem")
    protected LogMessageItem logMessageItem;

    public String getConfigurationScenarioID() {
        return configurationScenarioID;
    }

    public void setConfigurationScenarioID(String value) {
        this.configurationScenarioID = value;
    }

    public LogMessageItem getLogMessageItem() {
        return logMessageItem;
    }

    public void setLogMessageItem(LogMessageItem value) {
        this.logMessageItem = value;
    }

}
