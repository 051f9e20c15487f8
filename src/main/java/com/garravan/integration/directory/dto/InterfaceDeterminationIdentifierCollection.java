/*
 * Wraps a list of InterfaceDeterminationID values, each a MessageHeaderID, as the only content of
 * the InterfaceDeterminationIdentifierCollection complex type; it mirrors
 * IntegratedConfigurationIdentifierCollection.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InterfaceDeterminationIdentifierCollection complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationIdentifierCollection", propOrder = {
        "interfaceDeterminationID"
})
public class InterfaceDeterminationIdentifierCollection {

    // JAXB leaves this null when no InterfaceDeterminationID element appears; the getter replaces
    // null with an empty list, so callers never get null from it.
    @XmlElement(name = "InterfaceDeterminationID")
    protected List<MessageHeaderID> interfaceDeterminationID;

    /**
     * Returns the live list of interfaceDeterminationID entries, created on first use; there is no setter.
     */
    public List<MessageHeaderID> getInterfaceDeterminationID() {
        if (interfaceDeterminationID == null) {
            interfaceDeterminationID = new ArrayList<>();
        }
        return this.interfaceDeterminationID;
    }

}
