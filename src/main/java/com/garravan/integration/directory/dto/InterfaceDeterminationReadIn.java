/*
 * Binds the InterfaceDeterminationReadIn complex type: a ReadContext code and a list of
 * InterfaceDeterminationID values, written in that order as fixed by propOrder. It mirrors
 * IntegratedConfigurationReadIn for interface determinations.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for InterfaceDeterminationReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationReadIn", propOrder = {
        "readContext",
        "interfaceDeterminationID"
})
public class InterfaceDeterminationReadIn {

    // Typed as ReadContextCode and declared a schema token; left null and omitted from the XML
    // unless set.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    // Duplicates are kept and marshalled as separate InterfaceDeterminationID elements.
    @XmlElement(name = "InterfaceDeterminationID")
    protected List<MessageHeaderID> interfaceDeterminationID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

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
