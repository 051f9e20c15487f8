/*
 * Holds one audit record together with the entities it concerns. The entry's own fields say which
 * organization, what event (name, type, level), which user, when, and the message text. Its list
 * of EntityToAuditEntryLink values names each affected entity by id, type and name, and each link
 * carries the id of the entry back.
 */
package com.garravan.irt.common.model.audit;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EntityType;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One audit log record: what happened, to which entities, by whom and when.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class AuditEntry extends AbstractEntity {

    /**
     * Ties the entry to one organization, so records of different organizations can be told apart.
     */
    private String organizationId;
    private EventName eventName;
    private EventType eventType;
    private EventLevel eventLevel;
    private String userName;
    private Date creationDate;
    private String messageHeader;
    private String message;

    /**
     * Kept out of toString so a log line stays one short record however many entities are linked;
     * the list starts empty, never null, for a new entry.
     */
    @ToString.Exclude
    private List<EntityToAuditEntryLink> entityToAuditEntryLinks = new ArrayList<>();

    /**
     * An entity the audit entry is about.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class EntityToAuditEntryLink implements Serializable {

        /**
         * Id of the owning entry, so a link still points to its entry once it is read or stored on
         * its own.
         */
        private String auditEntryId;
        private String entityId;
        private EntityType entityType;
        private String entityName;
    }
}
