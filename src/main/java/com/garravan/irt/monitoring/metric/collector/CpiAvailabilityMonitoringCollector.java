/*
 * Probes the tenant with one small public API request and records an availability metric, plus a
 * response-time metric when the probe succeeds. Any exception from the probe counts as
 * unavailable, so a connection failure does not escape this method.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.dao.MetricMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Whether the CPI tenant answers its public API (1 = available, 0 = not) and how long it took (ms;
 * only when available).
 */
@Slf4j
@Component
public class CpiAvailabilityMonitoringCollector extends AbstractMonitoringCollector {

    public CpiAvailabilityMonitoringCollector(MetricMapper metricMapper,
                                              RequestContextCreationService requestContextCreationService,
                                              IntegrationRestClient integrationRestClient) {
        super(metricMapper, requestContextCreationService, integrationRestClient);
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        List<Metric> metrics = new ArrayList<>();
        // Timing starts before the request context is built, so building it is part of the
        // measured time.
        long start = System.currentTimeMillis();
        boolean available;
        try {
            integrationRestClient.getJson(createRequestContext(agent), IntegrationApi.CPI_PUBLIC, "/IntegrationRuntimeArtifacts?$top=1");
            available = true;
        } catch (Exception ex) {
            log.info("CPI tenant of agent {} is not available: {}", agent.getSystemId(), ex.getMessage());
            available = false;
        }
        // Example: a start at 1000 ms and an end at 1250 ms give 250.
        long responseTime = System.currentTimeMillis() - start;
        metrics.add(createMetric(agent, MetricType.CPI_AVAILABILITY, collectingDate, available ? 1 : 0, null));
        // A failed probe never stores a response time.
        if (available) {
            metrics.add(createMetric(agent, MetricType.CPI_RESPONSE_TIME, collectingDate, responseTime, null));
        }
        return metrics;
    }
}
