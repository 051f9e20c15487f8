/*
 * Binds an XML complex type with one optional ConfigurationScenarioID element to a plain bean
 * through Jakarta XML Binding. It uses field access, so the field annotations drive marshalling
 * and the accessor pair is only for callers.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for ConfigurationScenarioQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationScenarioQueryIn", propOrder = {
        "configurationScenarioID"
})
public class ConfigurationScenarioQueryIn {

    // On unmarshal, the collapsed-string adapter trims the text and folds inner whitespace runs to
    // one space, so " A  B " is read as "A B". The field is null when the element is absent.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ConfigurationScenarioID")
    @XmlSchemaType(name = "token")
    protected String configurationScenarioID;

    public String getConfigurationScenarioID() {
        return configurationScenarioID;
    }

    public void setConfigurationScenarioID(String value) {
        this.configurationScenarioID = value;
    }

}
