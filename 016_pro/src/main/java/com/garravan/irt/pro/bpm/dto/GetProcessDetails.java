package com.garravan.irt.pro.bpm.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getProcessDetails complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="getProcessDetails"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="activeVersionId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="locale" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getProcessDetails", propOrder = {
    "activeVersionId",
    "locale"
})
public class GetProcessDetails {

    // Field access: JAXB reads these fields, not the getters. Both elements are optional and
    // written in propOrder order, activeVersionId before locale; a null field is omitted.
    protected String activeVersionId;
    protected String locale;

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
        // BpmClient sends this object as given, so the fields set here make up the whole request
        // body.
        this.activeVersionId = value;
    }

    /**
     * Gets the value of the locale property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Sets the value of the locale property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLocale(String value) {
        this.locale = value;
    }
}
