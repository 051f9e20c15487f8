/*
 * Read request that pairs a ReadContextCode with the business component IDs to read, bound to the
 * BusinessComponentReadIn XML type with the context written first.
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
 * <p>Java class for BusinessComponentReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessComponentReadIn", propOrder = {
        "readContext",
        "businessComponentID"
})
public class BusinessComponentReadIn {

    // Typed as ReadContextCode and marked as a schema token; when null, JAXB leaves the
    // ReadContext element out of the request.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    @XmlElement(name = "BusinessComponentID")
    protected List<CommunicationComponentID> businessComponentID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

    /**
     * Returns the live list of businessComponentID entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentID> getBusinessComponentID() {
        // Callers add IDs to the returned list; it is made here because the field starts null
        // until something is added or unmarshalled.
        if (businessComponentID == null) {
            businessComponentID = new ArrayList<>();
        }
        return this.businessComponentID;
    }

}
