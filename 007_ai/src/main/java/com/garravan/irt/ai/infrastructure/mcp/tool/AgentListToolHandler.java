/*
 * Exposes the list_agents tool: execute reads two optional string-list filters, asks
 * AgentCapabilityService for the agents of the caller's organization, and returns them as
 * AgentItem entries in a success response. Permission checks and JSON wrapping come from
 * AbstractToolHandler.handleWithProfile, which calls execute.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.agent.AgentCapabilityService;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.AgentItem;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.AgentListToolResponse;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;
import com.garravan.irt.common.model.Agent;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AgentListToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "list_agents";
    /**
     * The fallback to all agents described here is not performed in this class; execute forwards
     * the filters unchanged.
     */
    public static final String DESCRIPTION = """
            List SAP CPI system agents (connections) for the current organization.
            
            When no filters are provided, returns all agents.
            Use agentIds or agentSystemNames to narrow the result to specific agents.
            If filters match nothing, automatically falls back to returning all agents.
            """;
    /**
     * Property names must match the keys execute reads; with nothing required, an omitted filter
     * arrives as an empty list.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "agentIds": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Filter by specific agent IDs."
                    },
                    "agentSystemNames": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Filter by agent system names."
                    }
                },
                "required": []
            }
            """;

    private final AgentCapabilityService agentService;

    public AgentListToolHandler(AiAuthorizationService authorizationService,
                                AiObjectMapper objectMapper,
                                AgentCapabilityService agentService) {
        super(authorizationService, objectMapper);
        this.agentService = agentService;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    /**
     * The organization is taken only from the profile, never from the arguments.
     */
    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        log.debug(
                "#execute: organizationId={}, args={}",
                profile.getOrganizationId(),
                args
        );
        // Both filters are passed even when empty, so agentIds ["a1"] with no system names sends
        // ["a1"] and [].
        List<Agent> agents = agentService.listAgents(
                getStringListParam(args, "agentIds"),
                getStringListParam(args, "agentSystemNames"),
                profile.getOrganizationId()
        );
        log.debug(
                "#execute: returning agents (count)={}",
                agents.size()
        );
        // An empty agent list still yields success with an empty item list; this tool has no
        // not_found branch.
        List<AgentItem> agentItems = agents.stream()
                .map(AgentItem::from)
                .toList();
        return ToolResponse.success(new AgentListToolResponse(agentItems));
    }

}
