/*
 * Collects metrics for one organization. It finds the organization's non-virtual CPI agents and,
 * for each agent whose stored settings enable monitoring, asks MetricService to collect and store
 * metrics under one shared timestamp. The monitoring route supplies organizationId as a message
 * header.
 */
package com.garravan.irt.monitoring.metric;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MetricsCollectorJob {

    private final AgentDao agentDao;

    private final MetricService metricService;

    public void collectMetrics(@Header("organizationId") String organizationId) {

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setVirtual(false);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

        // Seconds and milliseconds are cleared, so every agent in this run shares one
        // minute-aligned timestamp; for example, 10:15:42.318 becomes 10:15:00.000.
        Date collectingDate = new Date();
        collectingDate = DateUtils.setSeconds(collectingDate, 0);
        collectingDate = DateUtils.setMilliseconds(collectingDate, 0);
        for (Agent agent : agents) {
            // The monitoring flag comes from the agent's deserialized additional data. Agents with
            // it off are skipped and only logged at debug level.
            if (agent.getDeserializedAdditionalData().isMonitoringEnabled()) {
                List<Metric> metrics = metricService.collectMetrics(agent, collectingDate);
                log.debug("{} metrics were stored for Agent {}", metrics.size(), agent.getSystemId());
            } else {
                log.debug("Monitoring is disabled for agent {}", agent.getSystemId());
            }
        }
    }
}
