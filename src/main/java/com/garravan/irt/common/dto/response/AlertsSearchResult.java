/*
 * Paging counterpart of the alert list: with a page size of 20, a totalCountOfAlerts of 45 means
 * three pages, the last holding five alerts.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.supporttool.Alert;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of alerts and the number of all alerts matching the same search.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AlertsSearchResult {

    private int totalCountOfAlerts;
    private List<Alert> alerts;
}
