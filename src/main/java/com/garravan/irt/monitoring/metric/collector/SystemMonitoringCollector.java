/*
 * Turns one call to the CPI web node-list command into usage metrics for the agent. For each entry
 * of the returned nodes array it emits a CPU_USAGE metric and a MEMORY_USAGE metric, both stamped
 * with the given collecting date and labelled with the node. The request context and the HTTP call
 * come from the shared collector base class, so this class only interprets the JSON.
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
 * CPU and memory usage (percent) of every runtime node of the CPI tenant, from the node list of the
 * web API.
 */
@Component
public class SystemMonitoringCollector extends AbstractMonitoringCollector {

    static final String NODES_COMMAND = "/Operations/com.sap.it.nm.commands.node.GetNodesCommand";

    public SystemMonitoringCollector(MetricMapper metricMapper,
                                     RequestContextCreationService requestContextCreationService,
                                     IntegrationRestClient integrationRestClient) {
        super(metricMapper, requestContextCreationService, integrationRestClient);
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        JsonNode root = integrationRestClient.getJson(createRequestContext(agent), IntegrationApi.CPI_WEB, NODES_COMMAND);
        List<Metric> metrics = new ArrayList<>();
        // path never returns null: a missing nodes field yields a missing node whose iteration is
        // empty, so the result is then an empty list.
        for (JsonNode node : root.path("nodes")) {
            // The label is name when it is present and not null, else id; asText(null) gives null
            // when id is absent too.
            String nodeName = node.hasNonNull("name") ? node.path("name").asText() : node.path("id").asText(null);
            JsonNode cpu = node.path("cpuUsage");
            JsonNode memory = node.path("memoryUsage");
            // Only JSON numbers count. A missing field or a quoted value such as "12.5" produces
            // no metric, so one node can yield zero, one or two metrics.
            if (cpu.isNumber()) {
                metrics.add(createMetric(agent, MetricType.CPU_USAGE, collectingDate, cpu.asDouble(), nodeName));
            }
            if (memory.isNumber()) {
                metrics.add(createMetric(agent, MetricType.MEMORY_USAGE, collectingDate, memory.asDouble(), nodeName));
            }
        }
        return metrics;
    }
}
