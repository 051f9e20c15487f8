/*
 * Pairs a token name with one LONGDescription as a two-child XML type, always written as Name then
 * Description. Either field may be null, and a null field is then omitted from the output.
 */
package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.LONGDescription;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for RestrictedChangeListID complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedChangeListID", propOrder = {
        "name",
        "description"
})
public class RestrictedChangeListID implements Serializable {

    // Whitespace in Name is collapsed only when XML is read, so " CL  1 " becomes "CL 1". setName
    // stores exactly the string it is given.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Name")
    @XmlSchemaType(name = "token")
    protected String name;
    @XmlElement(name = "Description")
    protected LONGDescription description;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public LONGDescription getDescription() {
        return description;
    }

    public void setDescription(LONGDescription value) {
        this.description = value;
    }

}
