/*
 * Contract for semantic search over embedded iFlow documentation, scoped to an organization and
 * optionally one agent, returning hits ranked by distance and limited by topK.
 */
package com.garravan.irt.service.iflowdocumentationembedding.application;

import java.util.List;

/**
 * Semantic search over the embeddings of generated iFlow documentation.
 */
public interface IflowDocumentationSemanticSearchPort {

    boolean isAvailable();

    /**
     * @param agentId null searches all agents of the organization
     * @return at most topK hits, closest first
     */
    List<DocumentationSearchHit> search(String query, String organizationId, String agentId, int topK);
}
