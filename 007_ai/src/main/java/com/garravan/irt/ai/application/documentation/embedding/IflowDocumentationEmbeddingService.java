/*
 * Computes an embedding for a single completed documentation entry outside the batch flow and
 * stores it. computeAndStoreEmbedding first checks that embedding storage is available and that
 * the entry is COMPLETED with non-blank text. It then converts the text to plain text, asks the
 * organization's embedding client for a vector, and passes the vector and model name to
 * IflowDocumentationEmbeddingInlinePersistenceService. Each skip condition returns silently, while
 * any failure after the checks is rethrown as an ApplicationException.
 */
package com.garravan.irt.ai.application.documentation.embedding;

import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingService {

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowDocumentationEmbeddingInlinePersistenceService embeddingPersistenceService;

    public boolean isEmbeddingAvailable() {
        log.debug("#isEmbeddingAvailable");
        return this.iflowDocumentationEmbeddingDao.isEmbeddingAvailable();
    }

    
    @Transactional
    public void computeAndStoreEmbedding(IflowDocumentation iflowDocumentation, String organizationId, boolean batchMode) {
        log.debug("#embed: documentationId={}, agentId={}, organizationId={}, batchMode={}",
                iflowDocumentation != null ? iflowDocumentation.getId() : null,
                iflowDocumentation != null ? iflowDocumentation.getAgentId() : null,
                organizationId, batchMode);

        // When the DAO reports embeddings as unavailable, nothing is computed or stored and the
        // call returns normally, even for a null entry.
        if (!this.isEmbeddingAvailable()) {
            return;
        }

        if (iflowDocumentation == null) {
            return;
        }

        if (iflowDocumentation.getStatus() != IflowDocumentationStatus.COMPLETED
                || StringUtils.isBlank(iflowDocumentation.getDocumentationText())) {
            log.debug("#computeAndStoreEmbedding: documentation not COMPLETED or empty, skipping. documentationId={}",
                    iflowDocumentation.getId());
            return;
        }

        try {
            // The rendered plain text, not the raw documentation text, is what gets embedded. Text
            // that renders to blank is skipped just like blank input.
            String plainText = IflowDocumentationRenderer.toPlainText(iflowDocumentation.getDocumentationText());
            if (StringUtils.isBlank(plainText)) {
                log.debug("#computeAndStoreEmbedding: plain text documentation is empty, skipping. documentationId={}",
                        iflowDocumentation.getId());
                return;
            }

            // The client is chosen per organization and for the DOCUMENTATION_EMBEDDING batch
            // type. Its model name is stored with the vector so the record shows which model
            // produced it.
            OpenAIClient openAIClient = this.openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION_EMBEDDING);
            float[] embeddingVector = openAIClient.embed(plainText);
            String model = openAIClient.getModel();

            this.embeddingPersistenceService.persistEmbedding(iflowDocumentation, embeddingVector, model, organizationId);
        } catch (Exception exception) {
            // Everything inside the try, including persistence errors, is wrapped here, with the
            // documentation id in the message.
            throw new ApplicationException("Failed to compute embedding for documentationId=" + iflowDocumentation.getId(), exception);
        }
    }

}
