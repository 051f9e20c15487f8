/*
 * Flattens an agent into id, system name and platform name for tool output. A null platform yields
 * a null platform field.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.garravan.irt.common.model.Agent;

public record AgentItem(String id, String systemName, String platform) {

    public static AgentItem from(Agent agent) {
        return new AgentItem(
            agent.getId(),
            agent.getSystemId(),
            agent.getPlatform() != null ? agent.getPlatform().name() : null
        );
    }
}
