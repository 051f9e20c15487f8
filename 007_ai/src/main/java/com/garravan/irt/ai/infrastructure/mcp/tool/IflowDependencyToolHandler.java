/*
 * Exposes the get_iflow_dependencies tool: execute reads iFlow ids or names plus an optional agent
 * scope, asks IflowDependencyCapabilityService for dependency graphs in the caller's organization,
 * and converts each graph to an item together with the shared link builder. Its three outcomes,
 * invalid_input, not_found and success, are the statuses promised in DESCRIPTION, so changing a
 * branch means updating that text too. Permission checks and JSON wrapping happen in
 * AbstractToolHandler around execute.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool;

import com.garravan.irt.ai.application.iflow.IflowDependencyCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationProfile;
import com.garravan.irt.ai.infrastructure.authorization.AiAuthorizationService;
import com.garravan.irt.ai.infrastructure.config.AiObjectMapper;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.IflowDependencyGraphItem;
import com.garravan.irt.ai.infrastructure.mcp.tool.dto.ToolResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class IflowDependencyToolHandler extends AbstractToolHandler {

    public static final String TOOL_NAME = "get_iflow_dependencies";
    public static final String DESCRIPTION = """
            Get dependency information for one or more iFlows, including parent and child objects (scripts, mappings, archives, other iFlows).
            
            Input options (use one):
            - iflowIds: tracked object IDs from a previous search_iflows result.
            - iflowNames: iFlow names to resolve. Provide agentSystemName or agentId to narrow the scope \
              when the same name exists on multiple agents.
            
            If the user refers to iFlows from a previous search_iflows result, use the trackedObjectIds returned in that result as iflowIds.
            
            Result requirements:
            - Each dependency graph includes iflowId, iflowName, agentSystemName, and url (if available).
            - When url is present, render as: iFlowName — agentSystemName — url (show the full url so the user can open it). If url is missing, render: iFlowName — agentSystemName.
            
            Response contract:
            - status "invalid_input": neither iflowIds nor iflowNames provided.
            - status "success": resolved iFlows found. data contains dependency graphs.
            - status "not_found": no iFlows could be found.""";
    /**
     * No property is required, so the rule that at least one of iflowIds or iflowNames is given is
     * enforced only in execute.
     */
    public static final String SCHEMA = """
            {
                "type": "object",
                "properties": {
                    "iflowIds": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "Tracked object IDs of the iFlows."
                    },
                    "iflowNames": {
                        "type": "array",
                        "items": {"type": "string"},
                        "description": "iFlow names to resolve to tracked object IDs."
                    },
                    "agentSystemName": {
                        "type": "string",
                        "description": "Agent system name to scope name resolution. Mutually exclusive with agentId. If neither is provided, all agents are searched."
                    },
                    "agentId": {
                        "type": "string",
                        "description": "Agent ID to scope name resolution. Mutually exclusive with agentSystemName. If neither is provided, all agents are searched."
                    }
                }
            }
            """;

    private final IflowDependencyCapabilityService dependencyService;
    private final GarravanObjectLinkBuilder linkBuilder;

    public IflowDependencyToolHandler(
            AiAuthorizationService authorizationService,
            AiObjectMapper objectMapper,
            IflowDependencyCapabilityService dependencyService,
            GarravanObjectLinkBuilder linkBuilder) {
        super(authorizationService, objectMapper);
        this.dependencyService = dependencyService;
        this.linkBuilder = linkBuilder;
    }

    @Override
    public String getToolName() {
        return TOOL_NAME;
    }

    @Override
    protected ToolResponse<?> execute(Map<String, Object> args, AiAuthorizationProfile profile) {
        String organizationId = profile.getOrganizationId();
        List<String> iflowIds = getStringListParam(args, "iflowIds");
        List<String> iflowNames = getStringListParam(args, "iflowNames");
        // agentSystemName and agentId are both read and forwarded as given; their mutual
        // exclusivity is stated in SCHEMA but not checked here.
        String agentSystemName = getStringParam(args, "agentSystemName");
        String agentId = getStringParam(args, "agentId");

        // getStringListParam never returns null, so this tests for emptiness: iflowIds [] with no
        // iflowNames, or iflowNames sent as a plain string instead of an array, gives
        // invalid_input without calling the service.
        if (CollectionUtils.isEmpty(iflowIds) && CollectionUtils.isEmpty(iflowNames)) {
            return ToolResponse.invalidInput("Provide iflowIds or iflowNames.");
        }

        // Ids and names go to the service together, along with the scope and the organization from
        // the profile; the final flag is passed as false.
        List<IflowDependencyGraph> dependencies = dependencyService.getDependencies(
                iflowIds, iflowNames, agentSystemName, agentId, organizationId, false
        );
        // An empty result, for instance names that match nothing, becomes not_found with a message
        // instead of success with an empty list.
        if (dependencies.isEmpty()) {
            return ToolResponse.notFound("No iFlows found matching the provided names or IDs.");
        }
        // Each graph is converted together with the link builder, whose buildTrackedObjectUrl
        // returns null when no base URL is configured.
        List<IflowDependencyGraphItem> items = dependencies.stream()
                .map(graph -> IflowDependencyGraphItem.from(graph, linkBuilder))
                .toList();
        // Unlike the search tool, data here is the bare list of graph items rather than a wrapping
        // object.
        return ToolResponse.success(items);
    }

}
