/*
 * Binds a name–namespace–value triple, marshalled in that order, with a getter–setter pair per
 * field. Instances are the single-value entries that InboundProcessing keeps in its
 * adapter-specific attribute list.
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
 * <p>Java class for GenericProperty complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GenericProperty", propOrder = {
        "name",
        "namespace",
        "value"
})
public class GenericProperty implements Serializable {

    // Name and namespace are tokens that collapse whitespace on unmarshal, so " Name " is read as
    // "Name".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Name")
    @XmlSchemaType(name = "token")
    protected String name;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Namespace")
    @XmlSchemaType(name = "token")
    protected String namespace;
    // The value has no adapter: leading, trailing and repeated spaces survive, and null means the
    // element was absent.
    @XmlElement(name = "Value")
    protected String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
