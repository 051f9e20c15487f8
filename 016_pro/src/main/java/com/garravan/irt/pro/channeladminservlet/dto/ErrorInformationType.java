package com.garravan.irt.pro.channeladminservlet.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ErrorInformationType.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="ErrorInformationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Exception" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Usage" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Description" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorInformationType", propOrder = {
        "exception",
        "usage",
        "description"
})
public class ErrorInformationType {

    // Exception and Usage are optional in the schema and are null when absent.
    @XmlElement(name = "Exception")
    protected String exception;
    @XmlElement(name = "Usage")
    protected String usage;
    // Description is the only required element here. It still stays null if missing, since the
    // binding alone does not validate it.
    @XmlElement(name = "Description", required = true)
    protected String description;

    /**
     * Gets the value of the exception property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getException() {
        // May return null when the response had no Exception element.
        return exception;
    }

    /**
     * Sets the value of the exception property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setException(String value) {
        this.exception = value;
    }

    /**
     * Gets the value of the usage property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getUsage() {
        // May return null when the response had no Usage element.
        return usage;
    }

    /**
     * Sets the value of the usage property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setUsage(String value) {
        this.usage = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDescription(String value) {
        this.description = value;
    }

}
