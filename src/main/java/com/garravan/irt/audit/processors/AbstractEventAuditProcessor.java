/*
 * Gives event-driven audit processors a shared DAO and one factory method that fills every field
 * of a new audit entry and stamps it with the current time; subclasses build entries with
 * createNewAuditEntry and store them themselves through auditEntryDao.
 */
package com.garravan.irt.audit.processors;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;

import java.util.Date;

/**
 * Base of the listeners that turn application events into audit entries.
 */
public abstract class AbstractEventAuditProcessor {

    /**
     * Protected so that subclasses can insert the entries they create; set once in the
     * constructor.
     */
    protected final AuditEntryDao auditEntryDao;

    protected AbstractEventAuditProcessor(AuditEntryDao auditEntryDao) {
        this.auditEntryDao = auditEntryDao;
    }

    /**
     * A new, not yet stored audit entry created now.
     */
    protected AuditEntry createNewAuditEntry(EventName eventName,
                                             EventType eventType,
                                             EventLevel eventLevel,
                                             String userName,
                                             String organizationId,
                                             String messageHeader,
                                             String message) {
        // Unlike the lifecycle builder in AuditService, event type, level and message text come
        // from the caller instead of being fixed.
        AuditEntry auditEntry = new AuditEntry();
        auditEntry.setEventName(eventName);
        auditEntry.setEventType(eventType);
        auditEntry.setEventLevel(eventLevel);
        auditEntry.setUserName(userName);
        auditEntry.setOrganizationId(organizationId);
        auditEntry.setMessageHeader(messageHeader);
        auditEntry.setMessage(message);
        auditEntry.setCreationDate(new Date());
        return auditEntry;
    }

}
