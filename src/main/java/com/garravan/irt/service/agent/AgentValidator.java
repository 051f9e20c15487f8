/*
 * Static checks that throw an `ApplicationException` with a readable message when an agent cannot
 * be stored, or when it cannot be used for iFlow documentation.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on agent settings made before an agent is stored or used for a feature.
 */
public final class AgentValidator {

    /**
     * Static helpers only; no instances.
     */
    private AgentValidator() {
    }

    /**
     * The checks run in order: a missing agent, then a non-CPI platform, then the feature flag.
     * The first failure decides the message.
     */
    public static void validateIfIFlowDocumentationIsEnabledInAgent(Agent agent) {
        if (agent == null) {
            throw new ApplicationException("Agent not found");
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException("iFlow documentation is supported only for CPI agents, agent %s has platform %s"
                .formatted(agent.getSystemId(), agent.getPlatform()));
        }
        if (!agent.getDeserializedAdditionalData().isEnableIFlowDocumentation()) {
            throw new ApplicationException("iFlow documentation is not enabled for agent %s. Enable it in the agent settings."
                .formatted(agent.getSystemId()));
        }
    }

    /**
     * The fields every agent needs before it is stored.
     */
    public static void validateAgent(Agent agent) {
        // The system id is checked first, because the later messages include it.
        if (StringUtils.isBlank(agent.getSystemId())) {
            throw new ApplicationException("System id of the agent must not be empty");
        }
        if (agent.getPlatform() == null) {
            throw new ApplicationException("Platform of agent %s must be set".formatted(agent.getSystemId()));
        }
        // Host and protocol are checked together, so either one missing gives the same message.
        if (StringUtils.isBlank(agent.getHost()) || agent.getProtocol() == null) {
            throw new ApplicationException("Host and protocol of agent %s must be set".formatted(agent.getSystemId()));
        }
        // Accepts only 1 to 65535. For example, port 0 and port 70000 are both rejected.
        if (agent.getPort() <= 0 || agent.getPort() > 65535) {
            throw new ApplicationException("Port %d of agent %s is not valid".formatted(agent.getPort(), agent.getSystemId()));
        }
    }
}
