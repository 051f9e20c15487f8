/*
 * Carries a list of AgentItem values under an agents key as one tool payload.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import java.util.List;

public record AgentListToolResponse(List<AgentItem> agents) {}
