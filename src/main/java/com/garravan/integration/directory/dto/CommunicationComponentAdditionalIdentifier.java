/*
 * Maps an XML element whose text is an identifier, qualified by schemeID and schemeAgencyID
 * attributes. JAXB reads and writes the three fields directly, and the accessors are plain, with
 * no checks, so any of them may be null.
 */
package com.garravan.integration.directory.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.Serializable;

/**
 * <p>Java class for CommunicationComponentAdditionalIdentifier complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CommunicationComponentAdditionalIdentifier")
public class CommunicationComponentAdditionalIdentifier implements Serializable {

    /**
     * No collapsing adapter is applied to this text, unlike the token-typed fields, so the value
     * keeps its whitespace as read.
     */
    @XmlValue
    protected String value;
    @XmlAttribute(name = "schemeID")
    protected String schemeID;
    @XmlAttribute(name = "schemeAgencyID")
    protected String schemeAgencyID;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSchemeID() {
        return schemeID;
    }

    public void setSchemeID(String value) {
        this.schemeID = value;
    }

    public String getSchemeAgencyID() {
        return schemeAgencyID;
    }

    public void setSchemeAgencyID(String value) {
        this.schemeAgencyID = value;
    }

}
