/*
 * Describes one iFlow candidate offered when a name matches several iFlows, with a url built from
 * its tracked object id. Null fields, such as a missing packageName or url, are left out of the
 * JSON.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.ai.domain.iflow.IflowCandidate;
import com.garravan.irt.ai.infrastructure.mcp.tool.GarravanObjectLinkBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IflowCandidateDisambiguationItem(
    String trackedObjectId,
    String name,
    String agentSystemName,
    String packageName,
    String url
) {

    public static IflowCandidateDisambiguationItem from(IflowCandidate candidate, GarravanObjectLinkBuilder linkBuilder) {
        return new IflowCandidateDisambiguationItem(
            candidate.getTrackedObjectId(),
            candidate.getName(),
            candidate.getAgentSystemName(),
            candidate.getPackageName(),
            linkBuilder.buildTrackedObjectUrl(candidate.getTrackedObjectId())
        );
    }
}
