/*
 * Binds a named table: name and namespace tokens followed by zero or more ValueTableRow elements.
 * Each row is a GenericTableRow, which in turn lists its cells. Rows keep document order, so index
 * i holds the i-th row read. A table with no rows gives an empty list from the getter and marshals
 * only its name and namespace.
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
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for GenericPropertyTable complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenericPropertyTable", propOrder = {
        "name",
        "namespace",
        "valueTableRow"
})
public class GenericPropertyTable implements Serializable {

    // Name and namespace are collapsed on unmarshal, just as in a single-value property.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Name")
    @XmlSchemaType(name = "token")
    protected String name;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Namespace")
    @XmlSchemaType(name = "token")
    protected String namespace;
    // The getter returns this field itself, so adding, removing or reordering rows through it
    // changes what is marshalled.
    @XmlElement(name = "ValueTableRow")
    protected List<GenericTableRow> valueTableRow;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String value) {
        this.namespace = value;
    }

    /**
     * Returns the live list of valueTableRow entries, created on first use; there is no setter.
     */
    public List<GenericTableRow> getValueTableRow() {
        if (valueTableRow == null) {
            valueTableRow = new ArrayList<>();
        }
        return this.valueTableRow;
    }

}
