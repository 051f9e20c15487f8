/*
 * Base for collectors that query the tenant's public API: a subclass builds a request context for
 * the agent, counts logs or reads JSON, and turns each value into a Metric linked to the agent's
 * spec for that type. The spec is looked up every time a metric is created and inserted when none
 * exists, so the first collection of a type also creates its spec.
 */
package com.garravan.irt.monitoring.metric.collector;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.criteria.MetricSpecSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.dao.MetricMapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

/**
 * Shared helpers of the collectors: the agent's metric spec of a type (created on first use), the
 * metric record, and counting message processing logs with an OData filter.
 */
@RequiredArgsConstructor
public abstract class AbstractMonitoringCollector implements MonitoringCollector {

    protected final MetricMapper metricMapper;
    protected final RequestContextCreationService requestContextCreationService;
    protected final IntegrationRestClient integrationRestClient;

    protected MetricSpec getOrCreateMetricSpec(Agent agent, MetricType metricType) {
        MetricSpecSearchCriteria criteria = new MetricSpecSearchCriteria(agent.getOrganizationId());
        criteria.setAgentId(agent.getId());
        // Loads all specs of the agent and returns the first one with the type; if there are
        // duplicates, the one earlier in result order wins.
        for (MetricSpec metricSpec : metricMapper.searchMetricSpecsByCriteria(criteria)) {
            if (metricType.equals(metricSpec.getMetricType())) {
                return metricSpec;
            }
        }
        // No match: a new spec with a random UUID is inserted at once, so later calls find it.
        MetricSpec metricSpec = new MetricSpec();
        metricSpec.setId(UUID.randomUUID().toString());
        metricSpec.setOrganizationId(agent.getOrganizationId());
        metricSpec.setAgentId(agent.getId());
        metricSpec.setMetricType(metricType);
        metricMapper.insertMetricSpec(metricSpec);
        return metricSpec;
    }

    protected Metric createMetric(Agent agent, MetricType metricType, Date collectingDate, double value, String nodeName) {
        Metric metric = new Metric();
        metric.setId(UUID.randomUUID().toString());
        metric.setOrganizationId(agent.getOrganizationId());
        metric.setAgentId(agent.getId());
        // The spec is resolved for each metric, which costs one search query per metric.
        metric.setMetricSpecId(getOrCreateMetricSpec(agent, metricType).getId());
        metric.setCollectedAt(collectingDate);
        metric.setMetricValue(value);
        metric.setNodeName(nodeName);
        return metric;
    }

    protected RequestContext createRequestContext(Agent agent) {
        return requestContextCreationService.createRequestContext(agent);
    }

    /**
     * @return the number of message processing logs matching the OData filter
     */
    protected long countMessageProcessingLogs(RequestContext requestContext, String filter) {
        // $top=1 keeps the payload to one entry while $inlinecount=allpages asks for the total
        // count of matches; the filter is URL-encoded before it is appended.
        JsonNode root = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC,
            "/MessageProcessingLogs?$top=1&$inlinecount=allpages&$filter=" + IntegrationRestClient.encodeQueryParam(filter));
        // The count sits in d.__count of the OData v2 answer; path() returns a missing node, never
        // null, when a level is absent.
        JsonNode count = root.path("d").path("__count");
        // A missing or null count counts as zero and a non-numeric one throws
        // NumberFormatException; for example {"d":{"__count":"42"}} gives 42.
        return count.isMissingNode() || count.isNull() ? 0 : Long.parseLong(count.asText());
    }

    protected static String odataDate(Date date) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // UTC makes the literal independent of the server's time zone; an instant at noon UTC
        // yields a literal ending in T12:00:00.000'.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "datetime'" + format.format(date) + "'";
    }
}
