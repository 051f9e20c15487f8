/*
 * Wraps a repeated IntegratedConfigurationID element of MessageHeaderID values and nothing else;
 * JAXB fills the field directly, and the getter gives callers an empty list rather than null when
 * no IDs were present.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for IntegratedConfigurationIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationIdentifierCollection", propOrder = {
        "integratedConfigurationID"
})
public class IntegratedConfigurationIdentifierCollection {

    // Entries keep the order they had in the XML and are written back in list order; nothing here
    // filters duplicates.
    @XmlElement(name = "IntegratedConfigurationID")
    protected List<MessageHeaderID> integratedConfigurationID;

    /**
     * Returns the live list of integratedConfigurationID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getIntegratedConfigurationID() {
        if (integratedConfigurationID == null) {
            integratedConfigurationID = new ArrayList<>();
        }
        return this.integratedConfigurationID;
    }

}
