/*
 * Binds the InterfaceDeterminationQueryIn complex type, which holds exactly one
 * InterfaceDeterminationID of type MessageHeaderID, unlike the list-valued ID fields of the read
 * and delete inputs.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for InterfaceDeterminationQueryIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationQueryIn", propOrder = {
        "interfaceDeterminationID"
})
public class InterfaceDeterminationQueryIn {

    // Null when the element is absent or never set, and then nothing is marshalled for it.
    @XmlElement(name = "InterfaceDeterminationID")
    protected MessageHeaderID interfaceDeterminationID;

    public MessageHeaderID getInterfaceDeterminationID() {
        return interfaceDeterminationID;
    }

    public void setInterfaceDeterminationID(MessageHeaderID value) {
        this.interfaceDeterminationID = value;
    }

}
