/*
 * Holds one embedding record for a documentation item, scoped by organization and agent, in one of
 * the three IflowDocumentationEmbeddingStatus states. Each factory builds a record directly in a
 * given state. create sets a finished vector and COMPLETED. createPlaceholder sets IN_BATCH with a
 * batch ID and no vector. createFailed sets FAILED and carries only an error message, with no
 * vector or model. The mutators assignToBatch and markAsFailed move an existing record between
 * states but leave updatedAt unchanged.
 */
package com.garravan.irt.common.model.iflowdocumentation;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * Embedding vectors for iFlow documentation.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "vectorValues")
@FieldDefaults(level = PRIVATE)
public class IflowDocumentationEmbedding extends AbstractEntity {

    String organizationId;
    String agentId;
    String documentationId;

    /**
     * Dense vector representation of the documentation referenced by {@link #documentationId}.
     */
    float[] vectorValues;

    /**
     * Identifier of the embedding model that produced {@link #vectorValues}.
     */
    String model;

    Date createdAt;
    Date updatedAt;
    /**
     * Set only by createPlaceholder and assignToBatch, so it stays null for records built by
     * create or createFailed.
     */
    String batchId;
    IflowDocumentationEmbeddingStatus status;
    /**
     * Set only by createFailed and markAsFailed; assignToBatch does not clear it, so a record
     * reassigned after a failure keeps its earlier message.
     */
    String errorMessage;

    public static IflowDocumentationEmbedding create(String organizationId, String agentId, String documentationId, float[] vectorValues, String model) {
        IflowDocumentationEmbedding embedding = new IflowDocumentationEmbedding();
        embedding.setOrganizationId(organizationId);
        embedding.setAgentId(agentId);
        embedding.setDocumentationId(documentationId);
        embedding.setVectorValues(vectorValues);
        embedding.setModel(model);
        embedding.setStatus(IflowDocumentationEmbeddingStatus.COMPLETED);
        // One Date instance is stored in both fields, so createdAt and updatedAt start out equal
        // and hold the same object reference.
        Date now = new Date();
        embedding.setCreatedAt(now);
        embedding.setUpdatedAt(now);
        return embedding;
    }

    public static IflowDocumentationEmbedding createPlaceholder(String organizationId, String agentId, String documentationId, String model, String batchId) {
        IflowDocumentationEmbedding embedding = new IflowDocumentationEmbedding();
        embedding.setOrganizationId(organizationId);
        embedding.setAgentId(agentId);
        embedding.setDocumentationId(documentationId);
        embedding.setModel(model);
        embedding.setBatchId(batchId);
        embedding.setStatus(IflowDocumentationEmbeddingStatus.IN_BATCH);
        Date now = new Date();
        embedding.setCreatedAt(now);
        embedding.setUpdatedAt(now);
        return embedding;
    }

    /**
     * No model or vector is set here, so both stay null on failed records.
     */
    public static IflowDocumentationEmbedding createFailed(String organizationId, String agentId, String documentationId, String errorMessage) {
        IflowDocumentationEmbedding embedding = new IflowDocumentationEmbedding();
        embedding.setOrganizationId(organizationId);
        embedding.setAgentId(agentId);
        embedding.setDocumentationId(documentationId);
        embedding.setStatus(IflowDocumentationEmbeddingStatus.FAILED);
        embedding.setErrorMessage(errorMessage);
        Date now = new Date();
        embedding.setCreatedAt(now);
        embedding.setUpdatedAt(now);
        return embedding;
    }

    /**
     * Only batchId and status change; any vectorValues, model and errorMessage already on the
     * record stay as they were.
     */
    public void assignToBatch(String batchId) {
        this.batchId = batchId;
        this.status = IflowDocumentationEmbeddingStatus.IN_BATCH;
    }

    public void markAsFailed(String errorMessage) {
        this.status = IflowDocumentationEmbeddingStatus.FAILED;
        this.errorMessage = errorMessage;
    }
}
