/*
 * Wraps a change list identifier as a complex type holding one ChangeListID token element, so
 * wherever it is used as a field the XML nests one ChangeListID element inside another.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for ChangeListID complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeListID", propOrder = {
        "changeListID"
})
public class ChangeListID implements Serializable {

    // On unmarshalling, the adapter trims the token and collapses runs of inner whitespace, so "
    // CL  42 " becomes "CL 42"; the setter stores text unchanged.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ChangeListID")
    @XmlSchemaType(name = "token")
    protected String changeListID;

    public String getChangeListID() {
        return changeListID;
    }

    public void setChangeListID(String value) {
        this.changeListID = value;
    }

}
