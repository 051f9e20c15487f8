/*
 * Holds the two arguments of one getLogEntries call. JAXB binds them by field and writes
 * messageKey, then archive, as qualified children of the root element.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request of the getLogEntries operation: the audit log of one message, current or archived.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageKey",
    "archive"
})
@XmlRootElement(name = "getLogEntries")
public class GetLogEntries {

    // Required and nillable, so a null key is still sent as an element marked xsi:nil instead of
    // being left out.
    @XmlElement(required = true, nillable = true)
    protected String messageKey;
    // This is a primitive, so it is always written; an instance that never had it set sends false.
    protected boolean archive;

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String value) {
        this.messageKey = value;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean value) {
        this.archive = value;
    }
}
