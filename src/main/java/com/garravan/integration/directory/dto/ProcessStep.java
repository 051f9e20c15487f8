/*
 * Names one module step by its name and type, and points at a parameter group through a string ID,
 * bound to XML by JAXB in the order name, type, group. The group is referred to only by
 * identifier, not held as an object. Nothing in this class resolves it to the ParameterGroup with
 * the same parameterGroupID.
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
 * <p>Java class for ProcessStep complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessStep", propOrder = {
        "moduleName",
        "moduleType",
        "parameterGroupID"
})
public class ProcessStep implements Serializable {

    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ModuleName")
    @XmlSchemaType(name = "token")
    protected String moduleName;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ModuleType")
    @XmlSchemaType(name = "token")
    protected String moduleType;
    // All three strings pass through the whitespace-collapsing adapter on unmarshalling. So " M1 "
    // read from XML is stored as "M1" and matches a ParameterGroupID of "M1", whose own value is
    // collapsed the same way.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ParameterGroupID")
    @XmlSchemaType(name = "token")
    protected String parameterGroupID;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String value) {
        this.moduleName = value;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String value) {
        this.moduleType = value;
    }

    public String getParameterGroupID() {
        return parameterGroupID;
    }

    public void setParameterGroupID(String value) {
        this.parameterGroupID = value;
    }

}
