package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageKeys"
})
@XmlRootElement(name = "cancelMessages")
public class CancelMessages {

    // This field is required and nillable, so a null messageKeys is still sent as an xsi:nil
    // element rather than left out. The element name comes from the field name, so renaming the
    // field changes the wire name.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString messageKeys;

    /**
     * Gets the value of the messageKeys property.
     *
     * @return possible object is
     * {@link ArrayOfString }
     */
    public ArrayOfString getMessageKeys() {
        return messageKeys;
    }

    /**
     * Sets the value of the messageKeys property.
     *
     * @param value allowed object is
     *              {@link ArrayOfString }
     */
    public void setMessageKeys(ArrayOfString value) {
        this.messageKeys = value;
    }

}
