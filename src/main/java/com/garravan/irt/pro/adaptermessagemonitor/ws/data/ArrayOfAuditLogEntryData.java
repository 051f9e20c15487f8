/*
 * Holds a message's audit log as a list of AuditLogEntryData, bound to repeated AuditLogEntryData
 * elements.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfAuditLogEntryData complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAuditLogEntryData", propOrder = {
    "auditLogEntryData"
})
public class ArrayOfAuditLogEntryData {

    // nillable: a null entry in the list is written as a nil element rather than skipped, so
    // readers of unmarshalled lists may meet null entries.
    @XmlElement(name = "AuditLogEntryData", nillable = true)
    protected List<AuditLogEntryData> auditLogEntryData;

    /**
     * Returns the live list, created on first access.
     */
    public List<AuditLogEntryData> getAuditLogEntryData() {
        // There is no setter, so callers and JAXB both fill the list returned here. When no
        // entries arrive, the field stays null until this first call.
        if (auditLogEntryData == null) {
            auditLogEntryData = new ArrayList<>();
        }
        return this.auditLogEntryData;
    }

}
