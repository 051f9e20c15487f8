/*
 * Turns an iFlow dependency graph into tool output. The identity fields and the parent, child and
 * chain lists are passed through from the graph unchanged, and a url is added from the iFlow's id.
 * Null values, such as an absent list, are omitted from the JSON.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.ai.domain.iflow.DependencyNode;
import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
import com.garravan.irt.ai.infrastructure.mcp.tool.GarravanObjectLinkBuilder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IflowDependencyGraphItem(
    String iflowId,
    String iflowName,
    String agentId,
    String agentSystemName,
    String url,
    List<DependencyNode> parents,
    List<DependencyNode> children,
    List<DependencyNode> chains
) {

    public static IflowDependencyGraphItem from(IflowDependencyGraph graph, GarravanObjectLinkBuilder linkBuilder) {
        return new IflowDependencyGraphItem(
            graph.getIflowId(),
            graph.getIflowName(),
            graph.getAgentId(),
            graph.getAgentSystemName(),
            linkBuilder.buildTrackedObjectUrl(graph.getIflowId()),
            graph.getParents(),
            graph.getChildren(),
            graph.getChains()
        );
    }
}
