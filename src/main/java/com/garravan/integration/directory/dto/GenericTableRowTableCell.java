/*
 * Binds a single table cell: a ColumnName token followed by a Value, with plain accessors for
 * both.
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
 * <p>Java class for GenericTableRowTableCell complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenericTableRowTableCell", propOrder = {
        "columnName",
        "value"
})
public class GenericTableRowTableCell implements Serializable {

    // The column name is collapsed when read, so " Col  A " becomes "Col A". Any lookup by name
    // must use the collapsed form.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ColumnName")
    @XmlSchemaType(name = "token")
    protected String columnName;
    // The value is unadapted text, kept exactly as read. It is null when the element is absent,
    // which differs from an empty string.
    @XmlElement(name = "Value")
    protected String value;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String value) {
        this.columnName = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
