/*
 * Models one agent's share of a global polling request. It holds the owning global request's id,
 * the agent, a growing list of integration object polling request ids, and a strategy flag that
 * callers can set. It identifies itself as entity type "AGENT", keyed by the agent's id.
 */
package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class AgentPollingRequest extends AbstractPollingRequest implements Serializable {

    private final String ownerGlobalPoolingRequestId;
    private final Agent agent;

    /**
     * The reference is final and never null. Callers add ids through the getter, and
     * GlobalPollingRequest.buildOverview sums the sizes of these lists.
     */
    private final List<String> integrationObjectPollingRequestIds = new ArrayList<>();

    @Setter
    private boolean useNewPollingStrategyForProRegressionTestRuns;

    public AgentPollingRequest(String ownerGlobalPoolingRequestId, Agent agent) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.agent = agent;
    }

    public String getEntityType() {
        return "AGENT";
    }

    /**
     * Dereferences agent, so a null agent given to the constructor fails here, and in toString,
     * with a NullPointerException.
     */
    public String getEntityId() {
        return this.agent.getId();
    }

    @Override
    public String toString() {
        // Prints only the agent's id rather than the whole agent, followed by the inherited state
        // fields.
        return "AgentPollingRequest{" +
                "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
                ", agent.id=" + agent.getId() +
                ", integrationObjectPollingRequestIds=" + integrationObjectPollingRequestIds +
                ", useNewPollingStrategyForProRegressionTestRuns=" + useNewPollingStrategyForProRegressionTestRuns +
                ", ignoreMessagesCache=" + ignoreMessagesCache +
                ", status=" + status +
                ", reason='" + reason + '\'' +
                ", finished=" + finished +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

}
