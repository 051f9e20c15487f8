/*
 * Holds the keys of the messages that one resendMessages call should restart. They are written as
 * an ArrayOfString of String entries.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request of the resendMessages operation: the keys of the messages to restart.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageKeys"
})
@XmlRootElement(name = "resendMessages")
public class ResendMessages {

    // Required and nillable: a null list is sent as xsi:nil. An empty list is sent as an element
    // with no entries.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString messageKeys;

    public ArrayOfString getMessageKeys() {
        return messageKeys;
    }

    public void setMessageKeys(ArrayOfString value) {
        this.messageKeys = value;
    }
}
