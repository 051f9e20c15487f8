/*
 * Holds the three-part key of a design object: name, namespace and software component version ID.
 * It is both a bound XML type and a Lombok bean with accessors, a builder, a no-argument
 * constructor and an all-argument constructor. Equality and hash code use all three fields, so two
 * keys match only when every part is equal, with null matching null.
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Java class for DesignObjectID complex type.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DesignObjectID", propOrder = {
        "name",
        "namespace",
        "softwareComponentVersionID"
})
public class DesignObjectID implements Serializable {

    // The all-argument constructor takes its parameters in declaration order: name, namespace,
    // then version ID. All three are tokens collapsed on unmarshal, so stray spaces in the source
    // do not affect equality.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Name")
    @XmlSchemaType(name = "token")
    protected String name;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Namespace")
    @XmlSchemaType(name = "token")
    protected String namespace;
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SoftwareComponentVersionID")
    @XmlSchemaType(name = "token")
    protected String softwareComponentVersionID;

    /**
     * The key as shown in the Integration Directory, joined by "|" (a null part is written as
     * empty text): name, namespace and SWC version ID.
     */
    @Override
    public String toString() {
        // For name "Order", a null namespace and version "V1", this yields "Order||V1". With every
        // field null, it yields "||".
        return StringUtils.joinWith("|", name, namespace, softwareComponentVersionID);
    }

}
