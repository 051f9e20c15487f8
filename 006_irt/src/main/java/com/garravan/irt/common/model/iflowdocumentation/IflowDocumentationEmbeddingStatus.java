package com.garravan.irt.common.model.iflowdocumentation;

/**
 * Processing state for {@link IflowDocumentationEmbedding}.
 */
public enum IflowDocumentationEmbeddingStatus {

    /**
     * Embedding is assigned to a batch and not generated yet.
     */
    IN_BATCH,

    /**
     * Vector with embeddings is successfully generated.
     */
    COMPLETED,

    /**
     * Embeddings generation failed.
     */
    FAILED
}
