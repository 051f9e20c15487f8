/*
 * Holds an extra channel identifier as two optional xs:token elements, SchemeID followed by
 * SchemeAgencyID. CommunicationChannel keeps one instance for the sender side and a separate field
 * for the receiver side.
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
 * <p>Java class for ChannelAdditionalIdentifier complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelAdditionalIdentifier", propOrder = {
        "schemeID",
        "schemeAgencyID"
})
public class ChannelAdditionalIdentifier implements Serializable {

    // Both strings pass through CollapsedStringAdapter when read from XML, so " ab  c " arrives as
    // "ab c"; values set in code are kept as given.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SchemeID")
    @XmlSchemaType(name = "token")
    protected String schemeID;
    // Independent of schemeID: either one may be null, and a null one writes no element.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SchemeAgencyID")
    @XmlSchemaType(name = "token")
    protected String schemeAgencyID;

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
