/*
 * Counts logs that ended in the period before the collection time, once for completed and once for
 * failed or escalated, and reports total processed and failed as two metrics. Both queries share
 * one request context and the same period filter.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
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
 * Messages processed and failed on the CPI tenant in the collection period before the collection
 * time (irt.monitoring.metrics-collection-period-minutes).
 */
@Component
public class ProcessedMessagesCollector extends AbstractMonitoringCollector {

    private final int collectionPeriodMinutes;

    public ProcessedMessagesCollector(MetricMapper metricMapper,
                                      RequestContextCreationService requestContextCreationService,
                                      IntegrationRestClient integrationRestClient,
                                      @Value("${irt.monitoring.metrics-collection-period-minutes:5}") int collectionPeriodMinutes) {
        super(metricMapper, requestContextCreationService, integrationRestClient);
        this.collectionPeriodMinutes = collectionPeriodMinutes;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        RequestContext requestContext = createRequestContext(agent);
        // Example: a collection at 10:05 with the default 5 minutes gives a period from 10:00 to
        // 10:05.
        Date from = DateUtils.addMinutes(collectingDate, -collectionPeriodMinutes);
        // Open at the start and closed at the end, so when collections run exactly one period
        // apart no log is counted twice: a log ending exactly at 10:05 belongs to this period, not
        // the next.
        String period = "LogEnd gt %s and LogEnd le %s".formatted(odataDate(from), odataDate(collectingDate));
        long completed = countMessageProcessingLogs(requestContext, "Status eq 'COMPLETED' and " + period);
        long failed = countMessageProcessingLogs(requestContext, "(Status eq 'FAILED' or Status eq 'ESCALATED') and " + period);
        // Processed is completed plus failed, so 40 completed and 3 failed give 43 processed and 3
        // failed; logs with other statuses count in neither.
        return List.of(
            createMetric(agent, MetricType.PROCESSED_MESSAGES, collectingDate, completed + failed, null),
            createMetric(agent, MetricType.FAILED_MESSAGES, collectingDate, failed, null)
        );
    }
}
