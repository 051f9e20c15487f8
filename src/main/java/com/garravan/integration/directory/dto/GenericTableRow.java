/*
 * Binds one table row as a list of ValueTableCell elements, each a column-name and value pair. A
 * row with no cells still marshals as an empty element when it sits in a table's row list.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for GenericTableRow complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenericTableRow", propOrder = {
        "valueTableCell"
})
public class GenericTableRow implements Serializable {

    // Cells keep document order. Nothing here requires column names to be unique, so duplicate
    // names are kept as separate entries.
    @XmlElement(name = "ValueTableCell")
    protected List<GenericTableRowTableCell> valueTableCell;

    /**
     * Returns the live list of valueTableCell entries, created on first use; there is no setter.
     */
    public List<GenericTableRowTableCell> getValueTableCell() {
        if (valueTableCell == null) {
            valueTableCell = new ArrayList<>();
        }
        return this.valueTableCell;
    }

}
