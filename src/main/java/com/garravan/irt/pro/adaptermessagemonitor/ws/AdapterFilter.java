package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdapterFilter complex type: selection of a message list request. archive
 * chooses the archived messages instead of the current ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterFilter", propOrder = {
    "archive"
})
public class AdapterFilter {

    protected boolean archive;

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean value) {
        this.archive = value;
    }
}
