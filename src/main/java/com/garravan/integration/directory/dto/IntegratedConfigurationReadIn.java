/*
 * Binds the IntegratedConfigurationReadIn complex type: a ReadContext code followed by a list of
 * IntegratedConfigurationID values. propOrder makes readContext come first in the XML, so
 * reordering the fields in the class does not change the output.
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
 * <p>Java class for IntegratedConfigurationReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationReadIn", propOrder = {
        "readContext",
        "integratedConfigurationID"
})
public class IntegratedConfigurationReadIn {

    // Declared as a schema token of type ReadContextCode; it stays null unless set or present in
    // the XML, and a null value is left out when marshalling.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    @XmlElement(name = "IntegratedConfigurationID")
    protected List<MessageHeaderID> integratedConfigurationID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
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
