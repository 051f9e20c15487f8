/*
 * Pairs an XML namespace prefix with its URI as a JAXB-bound value object with plain accessors and
 * no validation.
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
 * <p>Java class for PrefixNamespaceMapping complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrefixNamespaceMapping", propOrder = {
        "prefix",
        "uri"
})
public class PrefixNamespaceMapping implements Serializable {

    // Only the prefix is a token: the adapter collapses its whitespace on unmarshalling.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "Prefix")
    @XmlSchemaType(name = "token")
    protected String prefix;
    // The URI has no adapter, so any surrounding whitespace in the XML text is kept exactly as
    // read, and comparisons against it must allow for that.
    @XmlElement(name = "URI")
    protected String uri;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }

}
