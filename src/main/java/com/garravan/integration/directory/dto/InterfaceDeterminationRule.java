/*
 * Binds one InterfaceDeterminationRule: an Operation token, a Condition, a Mapping and a single
 * Interface, the last two being DesignObjectID values, in that XML order. InterfaceDetermination
 * holds a list of these, and since the class is Serializable, Java serialization of it also needs
 * its Condition and DesignObjectID objects to be serializable.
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
 * <p>Java class for InterfaceDeterminationRule complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InterfaceDeterminationRule", propOrder = {
        "operation",
        "condition",
        "mapping",
        "_interface"
})
public class InterfaceDeterminationRule implements Serializable {

    // Whitespace is collapsed on read only; values set from Java keep their spacing.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Operation")
    @XmlSchemaType(name = "token")
    protected String operation;
    @XmlElement(name = "Condition")
    protected Condition condition;
    @XmlElement(name = "Mapping")
    protected DesignObjectID mapping;
    // The underscore avoids the Java keyword interface; propOrder names this field while the
    // element is Interface. Only one DesignObjectID fits here, unlike the list in
    // IntegratedConfigurationReceiverInterfaceRule.
    @XmlElement(name = "Interface")
    protected DesignObjectID _interface;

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

    public DesignObjectID getInterface() {
        return _interface;
    }

    public void setInterface(DesignObjectID value) {
        this._interface = value;
    }

}
