/*
 * Holds the audit filters as plain mutable fields: three enum lists, a user name and two Date
 * bounds. Everything except the organization id is set after construction through the Lombok
 * setters and starts as null.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Audit entries of an organization by event type, name and level, user and time range.
 */
@Getter
@Setter
@ToString
public class AuditEntrySearchCriteria extends AbstractEntitySearchCriteria {

    private List<EventType> eventTypes;
    private List<EventName> eventNames;
    private List<EventLevel> eventLevels;
    private String userName;
    private Date fromDate;
    private Date toDate;

    public AuditEntrySearchCriteria(String organizationId) {
        super(organizationId);
    }
}
