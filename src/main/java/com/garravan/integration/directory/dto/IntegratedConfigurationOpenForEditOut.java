/*
 * Binds the IntegratedConfigurationOpenForEditOut complex type, which carries a ChangeListID
 * object, a list of full IntegratedConfiguration entries and a LogMessageCollection, marshalled in
 * that order by propOrder. Unlike the CreateChangeIn and DeleteOpenForEditIn types, the change
 * list ID here is the ChangeListID type rather than a collapsed token string.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for IntegratedConfigurationOpenForEditOut complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationOpenForEditOut", propOrder = {
        "changeListID",
        "integratedConfiguration",
        "logMessageCollection"
})
public class IntegratedConfigurationOpenForEditOut {

    // A null value is left out of the output rather than written as an empty element.
    @XmlElement(name = "ChangeListID")
    protected ChangeListID changeListID;
    // Holds IntegratedConfiguration, not the RestrictedIntegratedConfiguration type taken by
    // IntegratedConfigurationCreateChangeIn.
    @XmlElement(name = "IntegratedConfiguration")
    protected List<IntegratedConfiguration> integratedConfiguration;
    @XmlElement(name = "LogMessageCollection")
    protected LogMessageCollection logMessageCollection;

    public ChangeListID getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(ChangeListID value) {
        this.changeListID = value;
    }

    /**
     * Returns the live list of integratedConfiguration entries, created on first use; there is no setter.
     */
    public List<IntegratedConfiguration> getIntegratedConfiguration() {
        if (integratedConfiguration == null) {
            integratedConfiguration = new ArrayList<>();
        }
        return this.integratedConfiguration;
    }

    public LogMessageCollection getLogMessageCollection() {
        return logMessageCollection;
    }

    public void setLogMessageCollection(LogMessageCollection value) {
        this.logMessageCollection = value;
    }

}
