/*
 * Reads one JMS broker record from the public API and turns each used/maximum pair into a
 * percentage metric. A pair is skipped when its used value is missing or its maximum is not
 * positive; a failed request passes to the caller.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.fasterxml.jackson.databind.JsonNode;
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

import org.springframework.stereotype.Component;

/**
 * JMS broker usage of the CPI tenant in percent: used capacity and number of queues against their
 * maximum (public API JmsBrokers('Broker1')).
 */
@Component
public class InfrastructureMonitoringCollector extends AbstractMonitoringCollector {

    public InfrastructureMonitoringCollector(MetricMapper metricMapper,
                                             RequestContextCreationService requestContextCreationService,
                                             IntegrationRestClient integrationRestClient) {
        super(metricMapper, requestContextCreationService, integrationRestClient);
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        JsonNode root = integrationRestClient.getJson(createRequestContext(agent), IntegrationApi.CPI_PUBLIC, "/JmsBrokers('Broker1')");
        // Accepts both the OData v2 shape wrapped in d and a bare object.
        JsonNode broker = root.path("d").isMissingNode() ? root : root.path("d");
        List<Metric> metrics = new ArrayList<>();
        addPercentage(metrics, agent, MetricType.JMS_CAPACITY_USAGE, collectingDate, broker.path("Capacity"), broker.path("MaxCapacity"));
        addPercentage(metrics, agent, MetricType.JMS_QUEUES_USAGE, collectingDate, broker.path("QueueNumber"), broker.path("MaxQueueNumber"));
        return metrics;
    }

    private void addPercentage(List<Metric> metrics, Agent agent, MetricType metricType, Date collectingDate, JsonNode used, JsonNode max) {
        // asDouble(0) yields 0 for a missing or non-numeric maximum, which the check below then
        // skips.
        double maxValue = max.asDouble(0);
        // Skips when used is missing or the maximum is 0 or less, which also rules out division by
        // zero.
        if (used.isMissingNode() || maxValue <= 0) {
            return;
        }
        // Example: Capacity 250 of MaxCapacity 1000 gives 25.0; a non-numeric used value counts as
        // 0.
        metrics.add(createMetric(agent, metricType, collectingDate, used.asDouble(0) * 100.0 / maxValue, null));
    }
}
