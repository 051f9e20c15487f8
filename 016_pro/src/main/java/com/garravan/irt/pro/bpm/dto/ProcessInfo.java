package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for processInfo complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="processInfo"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="displayName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="dcVendor" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="dcName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="process" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="activeVersionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="hasDescription" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processInfo", propOrder = {
    "displayName",
    "dcVendor",
    "dcName",
    "process",
    "activeVersionId",
    "hasDescription"
})
public class ProcessInfo {

    // The five string elements are optional and stay null when absent; field access and propOrder
    // fix how they are read and written.
    protected String displayName;
    protected String dcVendor;
    protected String dcName;
    protected String process;
    protected String activeVersionId;
    // Required in the schema and primitive, so it defaults to false when the element is missing;
    // absent and false look the same to callers.
    protected boolean hasDescription;

    /**
     * Gets the value of the displayName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

    /**
     * Gets the value of the dcVendor property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDcVendor() {
        return dcVendor;
    }

    /**
     * Sets the value of the dcVendor property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDcVendor(String value) {
        this.dcVendor = value;
    }

    /**
     * Gets the value of the dcName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDcName() {
        return dcName;
    }

    /**
     * Sets the value of the dcName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDcName(String value) {
        this.dcName = value;
    }

    /**
     * Gets the value of the process property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProcess() {
        return process;
    }

    /**
     * Sets the value of the process property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProcess(String value) {
        this.process = value;
    }

    /**
     * Gets the value of the activeVersionId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getActiveVersionId() {
        return activeVersionId;
    }

    /**
     * Sets the value of the activeVersionId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActiveVersionId(String value) {
        this.activeVersionId = value;
    }

    /**
     * Gets the value of the hasDescription property.
     */
    public boolean isHasDescription() {
        // JAXB uses the field, not this accessor, so the is-prefixed name does not affect the
        // element name.
        return hasDescription;
    }

    /**
     * Sets the value of the hasDescription property.
     */
    public void setHasDescription(boolean value) {
        // Always written on output, even when false, because a primitive field is never null.
        this.hasDescription = value;
    }
}
