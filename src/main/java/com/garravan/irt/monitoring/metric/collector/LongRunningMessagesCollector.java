/*
 * Counts message logs with status PROCESSING or RETRY that started more than the configured number
 * of minutes before the collection time, and returns the count as one metric.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Messages still in processing (or retry) longer than irt.monitoring.long-running-message-minutes.
 */
@Component
public class LongRunningMessagesCollector extends AbstractMonitoringCollector {

    /**
     * Threshold in minutes; the property placeholder defaults it to 60.
     */
    private final int longRunningMessageMinutes;

    public LongRunningMessagesCollector(MetricMapper metricMapper,
                                        RequestContextCreationService requestContextCreationService,
                                        IntegrationRestClient integrationRestClient,
                                        @Value("${irt.monitoring.long-running-message-minutes:60}") int longRunningMessageMinutes) {
        super(metricMapper, requestContextCreationService, integrationRestClient);
        this.longRunningMessageMinutes = longRunningMessageMinutes;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        // Example: a collection at 10:00 with 60 minutes gives 09:00, and only logs whose LogStart
        // is before it are counted.
        Date startedBefore = DateUtils.addMinutes(collectingDate, -longRunningMessageMinutes);
        // The cutoff goes out as a UTC OData datetime literal; the strict lt leaves out a message
        // that started exactly at the cutoff.
        long count = countMessageProcessingLogs(createRequestContext(agent),
            "(Status eq 'PROCESSING' or Status eq 'RETRY') and LogStart lt " + odataDate(startedBefore));
        return List.of(createMetric(agent, MetricType.LONG_RUNNING_MESSAGES, collectingDate, count, null));
    }
}
