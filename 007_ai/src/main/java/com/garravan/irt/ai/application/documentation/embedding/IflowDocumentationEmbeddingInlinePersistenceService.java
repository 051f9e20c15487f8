/*
 * Writes one computed embedding vector for a documentation entry, either by inserting a new record
 * or by completing the record already stored for that documentation.
 * IflowDocumentationEmbeddingService calls persistEmbedding after it has obtained the vector and
 * model name from the embedding client.
 */
package com.garravan.irt.ai.application.documentation.embedding;

import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbedding;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A separate service for inline embedding persistence.
 * Used by {@link IflowDocumentationEmbeddingService} for standalone (inline) embedding computation.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingInlinePersistenceService {

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;

    /**
     * Looks up the record by documentation id, agent id and organization id. When nothing is
     * found, it inserts a freshly created record carrying the vector and model. Otherwise any
     * record the lookup returns is updated in place through completeEmbeddingById, so no second
     * record is inserted for the same documentation.
     */
    @Transactional
    public void persistEmbedding(IflowDocumentation iflowDocumentation, float[] embeddingVector, String model, String organizationId) {
        IflowDocumentationEmbedding existingRecord = this.iflowDocumentationEmbeddingDao.findByDocumentationId(
            iflowDocumentation.getId(),
            iflowDocumentation.getAgentId(),
            organizationId
        );

        log.debug("#persistEmbedding: documentationId={}, existingEmbeddingPresent={}, model={}, organizationId={}",
                iflowDocumentation.getId(), existingRecord != null, model, organizationId);

        if (existingRecord == null) {
            IflowDocumentationEmbedding newEmbedding = IflowDocumentationEmbedding.create(
                organizationId,
                iflowDocumentation.getAgentId(),
                iflowDocumentation.getId(),
                embeddingVector,
                model
            );
            this.iflowDocumentationEmbeddingDao.insert(newEmbedding);
        } else {
            // The agent id comes from the found record rather than from the documentation entry.
            this.iflowDocumentationEmbeddingDao.completeEmbeddingById(
                embeddingVector,
                model,
                existingRecord.getId(),
                existingRecord.getAgentId(),
                organizationId
            );
        }
    }
}
