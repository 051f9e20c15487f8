/*
 * Binds the IntegratedConfigurationQueryOut complex type: a list of MessageHeaderID values under
 * IntegratedConfigurationID, followed by a LogMessageCollection. Only identifiers are held here,
 * and they have the same element type as the list in IntegratedConfigurationReadIn, so they can be
 * added there without conversion.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for IntegratedConfigurationQueryOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationQueryOut", propOrder = {
        "integratedConfigurationID",
        "logMessageCollection"
})
public class IntegratedConfigurationQueryOut {

    @XmlElement(name = "IntegratedConfigurationID")
    protected List<MessageHeaderID> integratedConfigurationID;
    // Null when no LogMessageCollection element was read, so callers must null-check it before
    // use.
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    /**
     * Returns the live list of integratedConfigurationID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getIntegratedConfigurationID() {
        if (integratedConfigurationID == null) {
            integratedConfigurationID = new ArrayList<>();
        }
        return this.integratedConfigurationID;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
