/*
 * Read by MplStatisticsService, which checks the dates before loading any logs.
 */
package com.garravan.irt.cpimessagestatistics.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which message processing logs of a CPI agent a statistics report covers: the logs started in
 * [fromDate, toDate) on the runtime (blank = Cloud Integration runtime), optionally only of the
 * given iFlows.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class MplStatisticsRequestDto {
    private String agentId;
    private String runtimeLocationId;
    /**
     * Required, and it must lie before toDate.
     */
    private Date fromDate;
    /**
     * Null means the time of the request.
     */
    private Date toDate;
    /**
     * Empty means all iFlows; duplicate names collapse into one filter value.
     */
    private List<String> iflowNames = new ArrayList<>();
}
