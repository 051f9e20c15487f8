/*
 * Names the mapping used as a dynamic receiver rule: an operation token, the design object that
 * identifies the mapping, and optional mapping parameters, each with plain accessors.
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
 * <p>Java class for ReceiverDeterminationMapping complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReceiverDeterminationMapping", propOrder = {
        "operation",
        "mapping",
        "mappingParameters"
})
public class ReceiverDeterminationMapping implements Serializable {

    // The operation is held as a token string with surplus whitespace collapsed on read. Nothing
    // here checks it against the mapping.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operation")
    @XmlSchemaType(name = "token")
    protected String operation;
    // References the mapping by DesignObjectID, the same identifier type OutboundProcessing uses
    // for its receiver interface.
    @XmlElement(name = "Mapping")
    protected DesignObjectID mapping;
    // Null when no parameters are sent. The object is stored as given.
    @XmlElement(name = "MappingParameters")
    protected MappingParameters mappingParameters;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String value) {
        this.operation = value;
    }

    public DesignObjectID getMapping() {
        return mapping;
    }

    public void setMapping(DesignObjectID value) {
        this.mapping = value;
    }

    public MappingParameters getMappingParameters() {
        return mappingParameters;
    }

    public void setMappingParameters(MappingParameters value) {
        this.mappingParameters = value;
    }

}
