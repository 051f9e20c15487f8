package com.garravan.irt.service.iflowdocumentationembedding.application;

/**
 * One semantic search hit; a smaller distance means a closer match.
 */
public record DocumentationSearchHit(
    String documentationId,
    String trackedObjectId,
    String agentId,
    double distance
) {
}
