/*
 * Holds the body of a single log entry: a severity code, a classification code and a Text message,
 * written in that order. Every keyed entry class in the collection wraps exactly one of these, so
 * it is the shared payload behind all log kinds.
 */
package com.garravan.integration.directory.dto;

import com.garravan.integration.directory.dto.global.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.CollapsedStringAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.Serializable;

/**
 * <p>Java class for LogMessageItem complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogMessageItem", propOrder = {
        "severityCode",
        "classificationCode",
        "message"
})
public class LogMessageItem implements Serializable {

    // Both codes are free tokens, not enums. Any whitespace-collapsed text is accepted on reading,
    // and nothing here checks it against a fixed list.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "SeverityCode")
    @XmlSchemaType(name = "token")
    protected String severityCode;
    // Collapsed like the severity code. Example: "  Mapping   Error " read from XML becomes
    // "Mapping Error", while setter input is kept verbatim.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlElement(name = "ClassificationCode")
    @XmlSchemaType(name = "token")
    protected String classificationCode;
    // A Text instance kept by reference through the setter; a null value leaves out the Message
    // element.
    @XmlElement(name = "Message")
    protected Text message;

    public String getSeverityCode() {
        return severityCode;
    }

    public void setSeverityCode(String value) {
        this.severityCode = value;
    }

    public String getClassificationCode() {
        return classificationCode;
    }

    public void setClassificationCode(String value) {
        this.classificationCode = value;
    }

    public Text getMessage() {
        return message;
    }

    public void setMessage(Text value) {
        this.message = value;
    }

}
