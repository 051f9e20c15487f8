/*
 * Binds a five-part extractor description: a type ID, a value, a datatype, and a context object's
 * name and namespace, marshalled in that order. Each field has a plain getter–setter pair. No
 * field is required by this code, so any of them may be null after unmarshal or when left unset.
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
 * <p>Java class for Extractor complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Extractor", propOrder = {
        "typeID",
        "value",
        "datatype",
        "contextObjectName",
        "contextObjectNamespace"
})
public class Extractor implements Serializable {

    // typeID, datatype and contextObjectName are tokens whose whitespace is collapsed when read.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "TypeID")
    @XmlSchemaType(name = "token")
    protected String typeID;
    // The value has no adapter, so its text is kept exactly as read; " a  b " stays " a  b ".
    @XmlElement(name = "Value")
    protected String value;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Datatype")
    @XmlSchemaType(name = "token")
    protected String datatype;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ContextObjectName")
    @XmlSchemaType(name = "token")
    protected String contextObjectName;
    // Unlike contextObjectName, the namespace is not collapsed. A trailing space in it survives
    // reading and is written back out unchanged.
    @XmlElement(name = "ContextObjectNamespace")
    protected String contextObjectNamespace;

    public String getTypeID() {
        return typeID;
    }

    public void setTypeID(String value) {
        this.typeID = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String value) {
        this.datatype = value;
    }

    public String getContextObjectName() {
        return contextObjectName;
    }

    public void setContextObjectName(String value) {
        this.contextObjectName = value;
    }

    public String getContextObjectNamespace() {
        return contextObjectNamespace;
    }

    public void setContextObjectNamespace(String value) {
        this.contextObjectNamespace = value;
    }

}
