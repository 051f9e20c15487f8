/*
 * Binds the IntegratedConfigurationQueryIn complex type, holding exactly one
 * IntegratedConfigurationID value of type MessageHeaderID, in contrast to the list-valued ID
 * fields of the read and delete types.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IntegratedConfigurationQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationQueryIn", propOrder = {
        "integratedConfigurationID"
})
public class IntegratedConfigurationQueryIn {

    // Stays null when the element is absent; the getter then returns null, not an empty object.
    @XmlElement(name = "IntegratedConfigurationID")
    protected MessageHeaderID integratedConfigurationID;

    public MessageHeaderID getIntegratedConfigurationID() {
        return integratedConfigurationID;
    }

    public void setIntegratedConfigurationID(MessageHeaderID value) {
        this.integratedConfigurationID = value;
    }

}
