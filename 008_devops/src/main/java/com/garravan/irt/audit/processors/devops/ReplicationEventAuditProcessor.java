/*
 * Records each replication event as a DEV_OPS audit entry attributed to "SYSTEM" for the event's
 * organization. The status picks the level, the event message becomes the header, and a body is
 * added only for failures with an exception or for long messages. The entry is then stored through
 * the DAO passed to the superclass.
 */
package com.garravan.irt.audit.processors.devops;

import com.garravan.irt.audit.processors.AbstractEventAuditProcessor;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;
import com.garravan.irt.dao.daowrapper.AuditEntryDao;
import com.garravan.irt.devops.event.ReplicationEvent;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class ReplicationEventAuditProcessor extends AbstractEventAuditProcessor {

    public ReplicationEventAuditProcessor(AuditEntryDao auditEntryDao) {
        super(auditEntryDao);
    }

    @EventListener
    public void handleReplicationEvent(ReplicationEvent replicationEvent) {
        AuditEntry newAuditEntry = super.createNewAuditEntry(
            EventName.REPLICATION,
            EventType.DEV_OPS,
            getEventLevelForReplicationEvent(replicationEvent),
            "SYSTEM",
            replicationEvent.getOrganizationId(),
            createAuditMessageHeaderForReplicationEvent(replicationEvent),
            createAuditMessageForReplicationEvent(replicationEvent)
        );
        // auditEntryDao is inherited from the superclass, which received it through the
        // constructor.
        auditEntryDao.insert(newAuditEntry);
    }

    private String createAuditMessageHeaderForReplicationEvent(ReplicationEvent replicationEvent) {
        return replicationEvent.getMessage();
    }

    private EventLevel getEventLevelForReplicationEvent(ReplicationEvent replicationEvent) {
        // This switch expression has no default branch, so each Status constant needs its own
        // case, and a null status throws NullPointerException.
        return switch (replicationEvent.getStatus()) {
            case IN_PROGRESS -> EventLevel.TRACE;
            case SKIPPED, COMPLETED -> EventLevel.INFO;
            case FAILED -> EventLevel.ERROR;
        };
    }

    private String createAuditMessageForReplicationEvent(ReplicationEvent replicationEvent) {
        // A FAILED event without an exception falls through to the length check below.
        if (replicationEvent.getStatus() == ReplicationEvent.Status.FAILED && replicationEvent.getException() != null) {
            return ExceptionUtils.getStackTrace(replicationEvent.getException());
        } else if (replicationEvent.getMessage().length() > 1000) {
            return replicationEvent.getMessage();
        }
        // For example, a COMPLETED event with a 200-character message gets a null body, and its
        // message appears only as the header.
        return null;
    }
}
