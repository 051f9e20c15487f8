/*
 * Camel-invoked step that handles distribution configurations after a synchronization, for CPI
 * agents only. It has the distribution-config service check and update the agent's configurations
 * in batch mode. If the returned request carries any entries, the request is sent one-way to a
 * direct route together with the agent, organization and a fresh request id. synchronizationId is
 * used only for logging.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static java.util.UUID.randomUUID;
import static org.apache.camel.ExchangePattern.InOnly;

@Service
@Slf4j
@RequiredArgsConstructor
public class DistributionConfigurationsHandler {

    private final CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService;
    private final ProducerTemplate producerTemplate;

    /**
     * Checks and updates distribution configurations of CPI agents and sends a request to update the target iFlows if there are entries to update
     */
    public void checkAndUpdateDistributionConfigurations(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("dontUpdateCpiIFlowDistributionConfigurationAutomatically") boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically
    ) {
        log.debug("#checkAndUpdateDistributionConfigurations(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);

        // Platform.CPI.equals tolerates a null platform, but agent itself must be non-null. Every
        // other platform returns without calling the service.
        if (!Platform.CPI.equals(agent.getPlatform())) {
            log.debug("checkAndUpdateDistributionConfigurations is relevant only for CPI objects");
            return;
        }

        boolean batchMode = true;
        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateTargetIFlowsRequest = cpiIFlowDistributionConfigManagementService.checkAndUpdateDistributionConfigurations(
            agent,
            dontUpdateCpiIFlowDistributionConfigurationAutomatically,
            batchMode
        );

        // CollectionUtils.isNotEmpty treats a null entry list as empty, but the returned request
        // object itself is dereferenced, so it must be non-null.
        if (CollectionUtils.isNotEmpty(updateTargetIFlowsRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries())) {
            // Each dispatch gets its own random request id, so separate synchronizations never
            // share one.
            String requestId = randomUUID().toString();
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", agent.getId());
            headers.put("organizationId", agent.getOrganizationId());
            headers.put("requestId", requestId);
            // needInitialSynchronization is always false on this path, because the synchronization
            // that triggered this step has already run.
            headers.put("needInitialSynchronization", false);
            // InOnly makes the send one-way: the handler does not wait for or read a reply, and
            // the request object travels as the message body.
            producerTemplate.sendBodyAndHeaders("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint", InOnly, updateTargetIFlowsRequest, headers);
        }
    }
}
