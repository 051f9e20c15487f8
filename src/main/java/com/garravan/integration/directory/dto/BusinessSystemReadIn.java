/*
 * Binds the BusinessSystemReadIn XML type: an optional ReadContext token, then one
 * BusinessSystemID element per entry, in the order propOrder sets. JAXB binds the fields directly,
 * so before marshalling a caller sets the context with the setter and appends IDs to the list the
 * getter returns.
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
 * <p>Java class for BusinessSystemReadIn complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessSystemReadIn", propOrder = {
        "readContext",
        "businessSystemID"
})
public class BusinessSystemReadIn {

    // Bound as an xs:token value, and when it is null no ReadContext element is written.
    @XmlElement(name = "ReadContext")
    @XmlSchemaType(name = "token")
    protected ReadContextCode readContext;
    @XmlElement(name = "BusinessSystemID")
    protected List<CommunicationComponentID> businessSystemID;

    public ReadContextCode getReadContext() {
        return readContext;
    }

    public void setReadContext(ReadContextCode value) {
        this.readContext = value;
    }

    /**
     * Returns the live list of businessSystemID entries, created on first use; there is no setter.
     */
    public List<CommunicationComponentID> getBusinessSystemID() {
        if (businessSystemID == null) {
            businessSystemID = new ArrayList<>();
        }
        return this.businessSystemID;
    }

}
