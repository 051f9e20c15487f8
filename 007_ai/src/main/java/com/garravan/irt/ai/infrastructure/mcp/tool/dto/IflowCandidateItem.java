/*
 * Maps a name suggestion to id, name, agent system name and a url built from its id. It has no
 * NON_NULL rule, so null fields still appear in the JSON.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.garravan.irt.ai.domain.iflow.NameSuggestion;
import com.garravan.irt.ai.infrastructure.mcp.tool.GarravanObjectLinkBuilder;

public record IflowCandidateItem(String id, String name, String agentSystemName, String url) {

    public static IflowCandidateItem from(NameSuggestion candidate, GarravanObjectLinkBuilder linkBuilder) {
        return new IflowCandidateItem(
            candidate.getId(),
            candidate.getName(),
            candidate.getAgentSystemName(),
            linkBuilder.buildTrackedObjectUrl(candidate.getId())
        );
    }
}
