/*
 * Same shape as LONGDescription: text content plus a languageCode attribute, under the schema type
 * name Text.
 */
package com.garravan.integration.directory.dto.global;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;

/**
 * <p>Java class for Text complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Text")
public class Text implements Serializable {

    /**
     * The whole text content of the element. Whitespace is kept as read, because no adapter is
     * applied.
     */
    @XmlValue
    protected String value;
    /**
     * Optional; a null code writes no attribute.
     */
    @XmlAttribute(name = "languageCode")
    protected String languageCode;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String value) {
        this.languageCode = value;
    }

}
