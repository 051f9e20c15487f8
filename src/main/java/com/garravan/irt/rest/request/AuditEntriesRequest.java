/*
 * Binds the audit search body and converts it into search criteria scoped to one organization.
 */
package com.garravan.irt.rest.request;

import com.garravan.irt.common.dto.criteria.AuditEntrySearchCriteria;
import com.garravan.irt.common.model.enumeration.EventLevel;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.EventType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One audit search: all given conditions must match; empty lists and nulls do not filter.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class AuditEntriesRequest {

    private List<EventType> eventTypes;
    private List<EventName> eventNames;
    private List<EventLevel> eventLevels;
    private String userName;
    private Date fromDate;
    private Date toDate;

    /**
     * The organization comes from the caller, not from the request body, which has no organization
     * field. The other values are handed over as they are, nulls and list references included.
     */
    public AuditEntrySearchCriteria toAuditEntrySearchCriteria(String organizationId) {
        AuditEntrySearchCriteria criteria = new AuditEntrySearchCriteria(organizationId);
        criteria.setEventTypes(eventTypes);
        criteria.setEventNames(eventNames);
        criteria.setEventLevels(eventLevels);
        criteria.setUserName(userName);
        criteria.setFromDate(fromDate);
        criteria.setToDate(toDate);
        return criteria;
    }

}
