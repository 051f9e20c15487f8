/*
 * Deletes an organization's metrics that are older than a fixed number of days and logs how many
 * matched. The cleaner route calls it once per organization and supplies organizationId as a
 * message header.
 */
package com.garravan.irt.monitoring.metric;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@RequiredArgsConstructor
public class MetricsCleanerJob {

    private final MetricMapper metricMapper;

    /**
     * Retention period in days, subtracted from the current time in cleanMetrics.
     */
    public static int LIFETIME_PERIOD_VALUE = 30;

    @Transactional
    public void cleanMetrics(@Header("organizationId") String organizationId) {
        Date toDate = DateUtils.addDays(new Date(), -LIFETIME_PERIOD_VALUE);
        MetricSearchCriteria metricSearchCriteria = new MetricSearchCriteria(organizationId);
        metricSearchCriteria.setToDate(toDate);

        // Rows that match the cutoff are read before the delete only so that their count can be
        // logged.
        List<Metric> metrics = metricMapper.searchByCriteria(metricSearchCriteria);
        metricMapper.deleteByOrganizationIdAndToDate(organizationId, toDate);

        log.debug("{} metrics were deleted for organization {}", metrics.size(), organizationId);
    }
}
