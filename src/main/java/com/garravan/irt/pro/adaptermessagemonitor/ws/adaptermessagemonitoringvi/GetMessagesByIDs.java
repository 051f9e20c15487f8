/*
 * Holds one getMessagesByIDs call. It has three id lists that are written in the fixed order
 * message ids, reference ids and correlation ids, followed by the archive flag. Each list is a
 * separate ArrayOfString whose entries callers add through getString().
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.lang.ArrayOfString;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request of the getMessagesByIDs operation: the message ids, reference ids and correlation ids to
 * look up (each list may be nil) and whether to search the archive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "messageIds",
    "referenceIds",
    "correlationIds",
    "archive"
})
@XmlRootElement(name = "getMessagesByIDs")
public class GetMessagesByIDs {

    // Required and nillable: leaving it null sends a nil messageIds element rather than omitting
    // it. The other two lists are marshalled in the same way.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString messageIds;
    // An empty ArrayOfString differs from null: it is written as an empty element with no String
    // children instead of xsi:nil.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString referenceIds;
    // Same rule as the other lists: null is sent as xsi:nil.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfString correlationIds;
    // This is a primitive, so it is always present in the request; it defaults to false when never
    // set.
    protected boolean archive;

    public ArrayOfString getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(ArrayOfString value) {
        this.messageIds = value;
    }

    public ArrayOfString getReferenceIds() {
        return referenceIds;
    }

    public void setReferenceIds(ArrayOfString value) {
        this.referenceIds = value;
    }

    public ArrayOfString getCorrelationIds() {
        return correlationIds;
    }

    public void setCorrelationIds(ArrayOfString value) {
        this.correlationIds = value;
    }

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean value) {
        this.archive = value;
    }
}
