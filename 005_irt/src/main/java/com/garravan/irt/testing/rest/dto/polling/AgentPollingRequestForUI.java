/*
 * Represents the polling of one agent for display: the shared base fields, the owning global
 * request id, the agent's data and the polling views of the integration objects nested under it.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.testing.polling.model.WsPollingStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
class AgentPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private AgentDataForUI agent;
    private List<IntegrationObjectPollingRequestForUI> integrationObjectPollingRequests;
    private boolean useNewPollingStrategyForProRegressionTestRuns;

    /**
     * The builder sits on the constructor rather than the class so that it can also set the
     * inherited base fields; the first seven arguments go straight to the parent.
     */
    @Builder
    public AgentPollingRequestForUI(WsPollingStatus status, boolean ignoreMessagesCache, String reason, boolean finished, String errorMessage, String entityType, String entityId, String ownerGlobalPoolingRequestId, AgentDataForUI agent, List<IntegrationObjectPollingRequestForUI> integrationObjectPollingRequests, boolean useNewPollingStrategyForProRegressionTestRuns) {
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.agent = agent;
        this.integrationObjectPollingRequests = integrationObjectPollingRequests;
        this.useNewPollingStrategyForProRegressionTestRuns = useNewPollingStrategyForProRegressionTestRuns;
    }
}
