/*
 * Carries one configuration scenario: its language, administrative data, descriptions and scenario
 * ID, in that XML order. JAXB fills the fields directly. The single values have plain accessors
 * and may be null when absent, while descriptions are exposed only as a lazily created live list
 * that callers extend in place. The first three elements match those of CommunicationParty, but
 * this class holds no extra identifiers.
 */
package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ConfigurationScenario complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationScenario", propOrder = {
        "masterLanguage",
        "administrativeData",
        "description",
        "configurationScenarioID"
})
public class ConfigurationScenario implements Serializable {

    // Collapsed on read, like the scenario ID below, so stray spaces or line breaks in the XML
    // never reach callers.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "MasterLanguage")
    @XmlSchemaType(name = "token")
    protected String masterLanguage;
    @XmlElement(name = "AdministrativeData")
    protected ObjectAdministrativeData administrativeData;
    // Each Description element becomes one LONGDescription entry, in document order.
    @XmlElement(name = "Description")
    protected List<LONGDescription> description;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ConfigurationScenarioID")
    @XmlSchemaType(name = "token")
    protected String configurationScenarioID;

    public String getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(String value) {
        this.masterLanguage = value;
    }

    public ObjectAdministrativeData getAdministrativeData() {
        return administrativeData;
    }

    public void setAdministrativeData(ObjectAdministrativeData value) {
        this.administrativeData = value;
    }

    /**
     * Returns the live list of description entries, created on first use; there is no setter.
     */
    public List<LONGDescription> getDescription() {
        // Lazy creation lets callers add descriptions without first checking for null.
        if (description == null) {
            description = new ArrayList<>();
        }
        return this.description;
    }

    public String getConfigurationScenarioID() {
        return configurationScenarioID;
    }

    public void setConfigurationScenarioID(String value) {
        this.configurationScenarioID = value;
    }

}
