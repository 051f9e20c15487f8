package com.garravan.irt.dao;

import com.garravan.irt.common.model.iflowdocumentation.EmbeddingSearchResult;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbedding;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbeddingStatus;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Data access layer for iFlow embeddings.
 * Uses PostgreSQL with pgvector extension for vector similarity search.
 */
@Mapper
public interface IflowDocumentationEmbeddingMapper {

    /**
     * Finds embedding by documentation ID.
     *
     * @param documentationId The documentation ID (tracked object ID)
     * @param agentId         The agent identifier
     * @param organizationId  The organization ID to scope search
     * @return The embedding entity or null if not found
     */
    IflowDocumentationEmbedding findByDocumentationId(
            String documentationId,
            String agentId,
            String organizationId
    );

    /**
     * Checks if the embedding table exists.
     *
     * @return 1 if table exists, 0 otherwise
     */
    int isEmbeddingTableExists();

    /**
     * Checks if pgvector extension is installed.
     *
     * @return 1 if extension exists, 0 otherwise
     */
    int isPgVectorExtensionExists();

    /**
     * Counts pending embeddings for an agent.
     *
     * @param agentId        The agent identifier
     * @param organizationId The organization ID to scope count
     * @return Count of pending embeddings
     */
    int countPendingByAgent(
            String agentId,
            String organizationId
    );

    /**
     * Counts embeddings by status for an agent.
     *
     * @param status         The embedding status to filter by
     * @param agentId        The agent identifier
     * @param organizationId The organization ID to scope count
     * @return Count of embeddings with the specified status
     */
    int countByStatusPerAgent(IflowDocumentationEmbeddingStatus status, String agentId, String organizationId);

    /**
     * Finds embedding errors for an agent.
     *
     * @param agentId        The agent identifier
     * @param organizationId The organization ID to scope search
     * @return List of failed embeddings with documentation and tracked object info
     */
    List<FailedDocumentationInfo> findFailedEmbeddingInfoPerAgent(
            String agentId,
            String organizationId
    );

    /**
     * Performs top-K similarity search using pgvector.
     *
     * @param agentId            The agent identifier
     * @param organizationId     The organization ID to scope search
     * @param queryEmbeddingText Query embedding in text format
     * @param k                  Number of results to return
     * @return Ranked list of matching embeddings with distance scores
     */
    List<EmbeddingSearchResult> searchTopK(
            String agentId,
            String organizationId,
            String queryEmbeddingText,
            int k
    );


    /**
     * Finds documentations that don't have embeddings.
     *
     * @param limit          Maximum number of documentations to return
     * @param agentId        The agent identifier
     * @param organizationId The organization ID to scope search
     * @return List of documentations without corresponding embeddings
     */
    List<IflowDocumentation> findDocumentationsWithoutEmbedding(
            int limit,
            String agentId,
            String organizationId
    );

    // ========== Write Operations ==========

    /**
     * Inserts a new embedding.
     *
     * @param iflowDocumentationEmbedding The embedding to insert
     */
    void insert(IflowDocumentationEmbedding iflowDocumentationEmbedding);

    /**
     * Updates embedding status and optionally error message for embeddings
     * associated with a batch.
     *
     * @param batchId        The batch ID
     * @param status         The status to set
     * @param updatedAt      The timestamp to set
     * @param errorMessage   The error message to set (nullable)
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope update
     */
    void updateStatusAndErrorByBatchId(
            String batchId,
            String status,
            Date updatedAt,
            String errorMessage,
            String agentId,
            String organizationId
    );

    /**
     * Marks all in-batch embeddings as FAILED for an agent's batch in a single statement.
     *
     * @param batchId        The batch ID
     * @param updatedAt      The timestamp to set
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope update
     * @return Number of updated rows
     */
    int markInBatchEmbeddingsAsFailedPerAgent(String batchId, Date updatedAt, String agentId, String organizationId);

    /**
     * Completes embedding with generated embedding vector.
     *
     * @param embedding      Embedding vector
     * @param embeddingId    Embedding ID (tracked object ID)
     * @param updatedAt      Timestamp
     * @param embeddingModel The embedding model used
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope update
     */
    void completeEmbeddingById(
            float[] embedding,
            String embeddingId,
            Date updatedAt,
            String embeddingModel,
            String agentId,
            String organizationId
    );

    /**
     * Marks embedding as failed with error message.
     *
     * @param embeddingId    Embedding ID (tracked object ID)
     * @param updatedAt      Timestamp
     * @param errorMessage   Error details
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope update
     */
    void markEmbeddingAsFailedById(
            String embeddingId,
            Date updatedAt,
            String errorMessage,
            String agentId,
            String organizationId
    );

    /**
     * Deletes failed embedding for a documentation.
     *
     * @param documentationId The documentation ID (tracked object ID)
     * @param agentId         The agent identifier
     * @param organizationId  The organization ID to scope deletion
     */
    void deleteFailedByDocumentationId(String documentationId, String agentId, String organizationId);

    /**
     * Finds embeddings in a specific batch.
     *
     * @param batchId        The batch ID
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope search
     * @return List of embeddings for the batch
     */
    List<IflowDocumentationEmbedding> findByBatchId(String batchId, String agentId, String organizationId);

}
