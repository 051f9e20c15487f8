/*
 * Counts documentation and embedding records per state, plus whether embedding is available, in
 * one response.
 */
package com.garravan.irt.ai.infrastructure.rest.dto;

public record IflowDocumentationStatsResponse(
    int completedDocs,
    int pendingDocs,
    int failedDocs,
    int inBatchDocs,

    boolean embeddingAvailable,
    int completedEmbeddings,
    int pendingEmbeddings,
    int inBatchEmbeddings,
    int failedEmbeddings
) {
}
