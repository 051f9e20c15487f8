/*
 * Describes a module chain as two repeated element lists, processing steps first and parameter
 * groups second. Each list is created lazily by its getter and filled directly by JAXB when
 * reading. Callers change the lists in place, since no setters exist.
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
 * <p>Java class for ModuleProcess complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleProcess", propOrder = {
        "processStep",
        "parameterGroup"
})
public class ModuleProcess implements Serializable {

    // The two lists are independent here: nothing in this class links a step to a parameter group,
    // and each list keeps the order of its elements in the XML.
    @XmlElement(name = "ProcessStep")
    protected List<ProcessStep> processStep;
    @XmlElement(name = "ParameterGroup")
    protected List<ParameterGroup> parameterGroup;

    /**
     * Returns the live list of processStep entries, created on first use; there is no setter.
     */
    public List<ProcessStep> getProcessStep() {
        if (processStep == null) {
            processStep = new ArrayList<>();
        }
        return this.processStep;
    }

    /**
     * Returns the live list of parameterGroup entries, created on first use; there is no setter.
     */
    public List<ParameterGroup> getParameterGroup() {
        if (parameterGroup == null) {
            parameterGroup = new ArrayList<>();
        }
        return this.parameterGroup;
    }

}
