/*
 * Binds a name token paired with an integer Value, with plain accessors for both.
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
 * <p>Java class for IntegerProperty complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegerProperty", propOrder = {
        "name",
        "value"
})
public class IntegerProperty implements Serializable {

    // The name is collapsed when read, so surrounding spaces are removed.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Name")
    @XmlSchemaType(name = "token")
    protected String name;
    // A boxed Integer, so an absent Value element reads as null rather than 0. Unboxing it into an
    // int without a check throws NullPointerException.
    @XmlElement(name = "Value")
    protected Integer value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

}
