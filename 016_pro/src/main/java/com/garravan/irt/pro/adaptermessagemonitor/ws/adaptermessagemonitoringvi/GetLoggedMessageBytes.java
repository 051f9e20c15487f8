package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 

 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="messageKey" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="version" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="archive" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageKey",
    "version",
    "archive"
})
@XmlRootElement(name = "getLoggedMessageBytes")
public class GetLoggedMessageBytes {

    // This field is required and nillable, so null is sent as an xsi:nil element and is never
    // omitted.
    @XmlElement(required = true, nillable = true)
    protected String messageKey;
    // This follows the same rule as messageKey. Both strings are stored exactly as given, with no
    // checks.
    @XmlElement(required = true, nillable = true)
    protected String version;
    // This primitive is always sent and is false when never set. propOrder fixes the wire order as
    // messageKey, version, archive. Reordering the field declarations does not change that order.
    protected boolean archive;

    /**
     * Gets the value of the messageKey property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMessageKey() {
        return messageKey;
    }

    /**
     * Sets the value of the messageKey property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the archive property.
     */
    public boolean isArchive() {
        return archive;
    }

    /**
     * Sets the value of the archive property.
     */
    public void setArchive(boolean value) {
        this.archive = value;
    }

}
