/*
 * Flattens one iFlow search result into the fields shown to the user, plus a url built from its
 * id. Under NON_NULL, a result without a description or packageName simply lacks that key in the
 * JSON.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.ai.domain.iflow.IflowSearchResult;
import com.garravan.irt.ai.infrastructure.mcp.tool.GarravanObjectLinkBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IflowResultItem(
    String id,
    String name,
    String agentSystemName,
    String packageName,
    String description,
    String url
) {

    public static IflowResultItem from(IflowSearchResult result, GarravanObjectLinkBuilder linkBuilder) {
        return new IflowResultItem(
            result.getId(),
            result.getName(),
            result.getAgentSystemName(),
            result.getPackageName(),
            result.getDescription(),
            linkBuilder.buildTrackedObjectUrl(result.getId())
        );
    }
}
