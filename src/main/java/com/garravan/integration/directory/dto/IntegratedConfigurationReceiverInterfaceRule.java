/*
 * Binds the IntegratedConfigurationReceiverInterfaceRule complex type: an Operation token, a
 * Condition, a Mapping with its MappingParameters, a list of Interface design-object IDs and a
 * MultipleOperationsIndicator flag, in that XML order. It implements Serializable, and Java
 * serialization of an instance also requires the referenced Condition, DesignObjectID and
 * MappingParameters objects to be serializable.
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
 * <p>Java class for IntegratedConfigurationReceiverInterfaceRule complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegratedConfigurationReceiverInterfaceRule", propOrder = {
        "operation",
        "condition",
        "mapping",
        "mappingParameters",
        "_interface",
        "multipleOperationsIndicator"
})
public class IntegratedConfigurationReceiverInterfaceRule implements Serializable {

    // Whitespace is collapsed when the Operation value is read, so "  A  B " becomes "A B".
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operation")
    @XmlSchemaType(name = "token")
    protected String operation;
    @XmlElement(name = "Condition")
    protected Condition condition;
    @XmlElement(name = "Mapping")
    protected DesignObjectID mapping;
    @XmlElement(name = "MappingParameters")
    protected MappingParameters mappingParameters;
    // The leading underscore is needed because interface is a Java keyword; propOrder refers to
    // this field name while the XML element stays Interface. Unlike InterfaceDeterminationRule,
    // which holds one DesignObjectID here, this rule holds a list.
    @XmlElement(name = "Interface")
    protected List<DesignObjectID> _interface;
    // A Boolean wrapper, so an absent element is distinguishable from false.
    @XmlElement(name = "MultipleOperationsIndicator")
    protected Boolean multipleOperationsIndicator;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String value) {
        this.operation = value;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition value) {
        this.condition = value;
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

    /**
     * Returns the live list of _interface entries, created on first use; there is no setter.
     */
    public List<DesignObjectID> getInterface() {
        if (_interface == null) {
            _interface = new ArrayList<>();
        }
        return this._interface;
    }

    // Returns null when the flag was never set or read, and unboxing that into a boolean throws
    // NullPointerException.
    public Boolean isMultipleOperationsIndicator() {
        return multipleOperationsIndicator;
    }

    public void setMultipleOperationsIndicator(Boolean value) {
        this.multipleOperationsIndicator = value;
    }

}
