/*
 * Binds the IntegratedConfigurationDeleteOpenForEditIn complex type: one ChangeListID token string
 * followed by any number of IntegratedConfigurationID entries, each a MessageHeaderID. Field
 * access means JAXB bypasses the accessors, and the list getter is the only way to add IDs.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for IntegratedConfigurationDeleteOpenForEditIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationDeleteOpenForEditIn", propOrder = {
        "changeListID",
        "integratedConfigurationID"
})
public class IntegratedConfigurationDeleteOpenForEditIn {

    // Whitespace in ChangeListID is collapsed when read, so a value with a trailing newline or
    // doubled spaces arrives trimmed and single-spaced; setChangeListID stores its argument
    // unchanged.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;
    @XmlElement(name = "IntegratedConfigurationID")
    protected List<MessageHeaderID> integratedConfigurationID;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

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
