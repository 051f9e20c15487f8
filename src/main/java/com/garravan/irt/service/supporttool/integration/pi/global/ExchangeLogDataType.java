/*
 * JAXB-bound value object for one log entry of an exchange fault; with field access, each field
 * maps to an element of the same name, in the order severity, text, url, id.
 */
package com.garravan.irt.service.supporttool.integration.pi.global;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One detail entry of a fault: severity, text, optional URL and id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "ExchangeLogData",
    propOrder = {
        "severity",
        "text",
        "url",
        "id"
    }
)
public class ExchangeLogDataType {

    // Optional elements: a null field is left out when marshalled, and the field stays null when
    // the element is absent.
    protected String severity;
    // Only text is required by the schema, and nothing in this class enforces it.
    @XmlElement(required = true)
    protected String text;
    protected String url;
    protected String id;

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String value) {
        severity = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        text = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }
}
