/*
 * Filter passed to the message search, built from the request with the organization filled in; on
 * a new instance the list conditions start as empty lists, never null.
 */
package com.garravan.irt.monitoring.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Search of monitored messages of an organization; empty conditions are left out. Paging applies
 * when countOfObjectsOnPage is greater than 0.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class MonitoredMessageFilter {
    private String organizationId;
    private String agentId;
    private List<String> integrationObjectMonitorIds = new ArrayList<>();
    private List<String> statuses = new ArrayList<>();
    private String messageId;
    private Date fromDate;
    private Date toDate;
    private int countOfObjectsOnPage;
    /**
     * How many matching messages to skip before the page starts.
     */
    private int countOfSkippedObjects;
}
