/*
 * Filter and paging parameters for an alert search: consumer, alert types, status, page size and
 * offset.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of the alerts of a consumer, as asked by the web UI.
 */
@Getter
@Setter
@ToString
public class AlertsSearchRequest {

    private String consumerId;
    private List<AlertType> alertTypes;
    private AlertStatus status;
    /**
     * Page size; together with countOfSkippedObjects it forms offset paging, e.g. 20 and 40 ask
     * for the third page of twenty alerts.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
}
