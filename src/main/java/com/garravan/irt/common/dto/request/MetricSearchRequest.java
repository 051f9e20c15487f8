/*
 * Turns a metric query into MetricSearchCriteria: the window ends at toDate and starts one period
 * length earlier. TimePeriod holds each period's length in milliseconds and how many chart points
 * it is averaged into.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;

import java.util.Date;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Metrics of one agent for the time period that ends at toDate.
 */
@Getter
@Setter
@ToString
public class MetricSearchRequest {

    private String agentId;
    private TimePeriod timePeriod;
    private Date toDate;

    /**
     * Builds criteria for the given organization; timePeriod and toDate must both be set, because
     * getDateByTimePeriod dereferences both and throws NullPointerException otherwise.
     */
    public MetricSearchCriteria toMetricSearchCriteria(String organizationId) {
        MetricSearchCriteria metricSearchCriteria = new MetricSearchCriteria(organizationId);
        metricSearchCriteria.setAgentId(agentId);
        metricSearchCriteria.setFromDate(TimePeriod.getDateByTimePeriod(timePeriod, toDate));
        metricSearchCriteria.setToDate(toDate);
        return metricSearchCriteria;
    }

    /**
     * Length of a metric chart and how many points it is averaged into.
     */
    @Getter
    @RequiredArgsConstructor
    public enum TimePeriod {
        /**
         * The 60L, 24L, 7L and 30L literals make each product a long: 30 days is 2,592,000,000 ms,
         * above Integer.MAX_VALUE. Point spacing follows: HOUR gives one point a minute, DAY one
         * per 15 minutes, WEEK one per hour, MONTH one per four hours.
         */
        HOUR(60L * 60 * 1000, 60),
        DAY(24L * 60 * 60 * 1000, 96),
        WEEK(7L * 24 * 60 * 60 * 1000, 168),
        MONTH(30L * 24 * 60 * 60 * 1000, 180);

        private final long durationInMillis;
        private final int maxNumberOfPoints;

        /**
         * Start of the period that ends at the given date.
         */
        public static Date getDateByTimePeriod(TimePeriod timePeriod, Date toDate) {
            // Plain millisecond subtraction: e.g. DAY with toDate at 12:00 gives 12:00 of the day
            // before, exactly 86,400,000 ms earlier regardless of calendar or time-zone changes.
            return new Date(toDate.getTime() - timePeriod.getDurationInMillis());
        }

        /**
         * Static form of getMaxNumberOfPoints; a null timePeriod throws NullPointerException.
         */
        public static int getMaxNumberOfPointsByTimePeriod(TimePeriod timePeriod) {
            return timePeriod.getMaxNumberOfPoints();
        }
    }
}
