/*
 * Filled by MplStatisticsService: total sums every loaded log, iflows holds one entry per iFlow
 * name sorted by message count, highest first, and toDate is the end actually used.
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
 * Message counts of an agent in a period: totals and one line per iFlow.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class MplStatisticsOverviewDto {
    private String agentId;
    private String runtimeLocationId;
    private Date fromDate;
    private Date toDate;
    private IflowStatistics total;
    private List<IflowStatistics> iflows = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class IflowStatistics {
        private String iflowName;
        private long messageCount;
        private long completedCount;
        private long failedCount;
        private long retryCount;
        private long escalatedCount;
        private long otherCount;
        /**
         * Integer mean of the duration sum over the message count: two logs lasting 100 and 250 ms
         * give 175.
         */
        private long averageDurationMillis;
        private long maxDurationMillis;
        private Date firstLogStart;
        private Date lastLogStart;
    }
}
