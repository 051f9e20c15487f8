/*
 * Groups a list of restricted generic properties under one token identifier for JAXB binding. The
 * identifier has a plain setter, while parameters are added through the lazily created list
 * returned by getParameter.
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
 * <p>Java class for ParameterGroup complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParameterGroup", propOrder = {
        "parameterGroupID",
        "parameter"
})
public class ParameterGroup implements Serializable {

    // The adapter collapses whitespace in the incoming identifier, so an ID padded with spaces or
    // newlines in the XML is stored in its trimmed form.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ParameterGroupID")
    @XmlSchemaType(name = "token")
    protected String parameterGroupID;
    @XmlElement(name = "Parameter")
    protected List<RestrictedGenericProperty> parameter;

    public String getParameterGroupID() {
        return parameterGroupID;
    }

    public void setParameterGroupID(String value) {
        this.parameterGroupID = value;
    }

    /**
     * Returns the live list of parameter entries, created on first use; there is no setter.
     */
    public List<RestrictedGenericProperty> getParameter() {
        // Repeated calls return the same list, and additions to it are marshalled with the group.
        if (parameter == null) {
            parameter = new ArrayList<>();
        }
        return this.parameter;
    }

}
