/*
 * Client form of the message filter, without an organization; toMonitoredMessagesFilter copies
 * every field into a new filter and adds the organization id given by the caller.
 */
package com.garravan.irt.monitoring.dto.request;

import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
public class MonitoredMessageFilterRequest {
    private String agentId;
    private List<String> integrationObjectMonitorIds = new ArrayList<>();
    private List<String> statuses = new ArrayList<>();
    private String messageId;
    private Date fromDate;
    private Date toDate;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    /**
     * The organization always comes from the caller, never from the request body.
     */
    public MonitoredMessageFilter toMonitoredMessagesFilter(String organizationId) {
        MonitoredMessageFilter filter = new MonitoredMessageFilter();
        filter.setOrganizationId(organizationId);
        filter.setAgentId(agentId);
        // Copies the lists so later changes to the request do not reach the filter, and turns a
        // null list from the client into an empty one, so the filter's lists stay non-null.
        filter.setIntegrationObjectMonitorIds(integrationObjectMonitorIds == null ? new ArrayList<>() : new ArrayList<>(integrationObjectMonitorIds));
        filter.setStatuses(statuses == null ? new ArrayList<>() : new ArrayList<>(statuses));
        filter.setMessageId(messageId);
        filter.setFromDate(fromDate);
        filter.setToDate(toDate);
        // Paging values are copied unchanged; a page size of 0 or less leaves paging off under the
        // filter's rule.
        filter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        filter.setCountOfSkippedObjects(countOfSkippedObjects);
        return filter;
    }
}
