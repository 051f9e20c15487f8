/*
 * Keeps embedding records in step with a DOCUMENTATION_EMBEDDING batch over its life. Before
 * submission, saveBatchAndLinkEntriesWithBatch stores the batch and one placeholder record per
 * entry tagged with the batch id, and markEntriesAsFailed records entries that could not be
 * batched. When results arrive, the mark methods look up the placeholders by batch id, fill in the
 * parsed vectors, mark per-entry errors and then set the batch status through
 * IflowContentBatchPersistenceService. getSupportedBatchType reports DOCUMENTATION_EMBEDDING as
 * the batch type this implementation handles.
 */
package com.garravan.irt.ai.application.documentation.embedding.batch;

import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.application.batch.service.IflowContentBatchPersistenceService;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbedding;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbeddingStatus;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationEmbeddingBatchPersistenceService implements BatchPersistenceService {

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;
    private final IflowContentBatchPersistenceService iflowContentBatchPersistenceService;
    private final IflowContentBatchDao iflowContentBatchDao;

    /**
     * The batch row is inserted before any placeholder, so every placeholder refers to a batch id
     * that is already stored. An empty entry list stores only the batch.
     */
    @Transactional
    public void saveBatchAndLinkEntriesWithBatch(
            IflowContentBatch iflowContentBatch,
            List<IflowDocumentation> iflowDocumentationEntries,
            String model
    ) {
        log.debug("#saveBatchAndLinkEntriesWithBatch batchId={} entriesCount={}", iflowContentBatch.getId(), iflowDocumentationEntries.size());

        this.iflowContentBatchDao.insert(iflowContentBatch);

        for (IflowDocumentation iflowDocumentation : iflowDocumentationEntries) {
            // Removes a failed record left by an earlier attempt for this documentation, so that
            // earlier failure does not sit beside the new placeholder.
            this.iflowDocumentationEmbeddingDao.deleteFailedByDocumentationId(
                    iflowDocumentation.getId(),
                    iflowContentBatch.getAgentId(),
                    iflowContentBatch.getOrganizationId()
            );

            // The placeholder holds the model and the batch id but gets no vector here.
            // findByBatchId later uses that batch id to find it when results arrive.
            IflowDocumentationEmbedding placeholder = IflowDocumentationEmbedding.createPlaceholder(
                    iflowContentBatch.getOrganizationId(),
                    iflowContentBatch.getAgentId(),
                    iflowDocumentation.getId(),
                    model,
                    iflowContentBatch.getId()
            );

            this.iflowDocumentationEmbeddingDao.insert(placeholder);
        }
    }

    /**
     * Handles entries left out of a batch. If an entry already has a record, that record is marked
     * failed with the message; otherwise a new failed record is inserted. Either way each listed
     * entry ends with a record carrying the failure message.
     */
    @Transactional
    public void markEntriesAsFailed(List<IflowDocumentation> notBatchedEntries, String agentId, String organizationId, String failureMessage) {
        log.debug("#markEntriesAsFailed entriesCount={} errorMessage={}", notBatchedEntries.size(), failureMessage);
        for (IflowDocumentation iflowDocumentation : notBatchedEntries) {
            IflowDocumentationEmbedding existingRecord = this.iflowDocumentationEmbeddingDao.findByDocumentationId(
                    iflowDocumentation.getId(),
                    agentId,
                    organizationId
            );
            if (existingRecord != null) {
                this.iflowDocumentationEmbeddingDao.markEmbeddingAsFailedByDocumentationId(
                        iflowDocumentation.getId(),
                        agentId,
                        organizationId,
                        failureMessage
                );
            } else {
                IflowDocumentationEmbedding placeholder = IflowDocumentationEmbedding.createFailed(
                        organizationId,
                        agentId,
                        iflowDocumentation.getId(),
                        failureMessage
                );
                this.iflowDocumentationEmbeddingDao.insert(placeholder);
            }
        }
    }

    @Override
    @Transactional
    public void markBatchAndRecordsAsFailed(IflowContentBatch iflowContentBatch, String failureMessage) {
        log.debug("#markBatchAndRecordsAsFailed batchId={}", iflowContentBatch.getId());
        this.iflowDocumentationEmbeddingDao.updateStatusByBatchId(
                IflowDocumentationEmbeddingStatus.FAILED,
                failureMessage,
                iflowContentBatch.getId(),
                iflowContentBatch.getAgentId(),
                iflowContentBatch.getOrganizationId()
        );
        this.iflowContentBatchPersistenceService.markBatchAsFailed(iflowContentBatch, failureMessage);
    }

    @Override
    @Transactional
    public void markBatchAndRecordsAsCompleted(
            IflowContentBatch iflowContentBatch,
            String outputFileId,
            Map<String, String> iflowDocumentationId2Embedding,
            String model,
            String agentId,
            String organizationId
    ) {
        log.debug("#markBatchAndRecordsAsCompleted batchId={} successCount={}", iflowContentBatch.getId(), iflowDocumentationId2Embedding.size());

        // Records are found by batch id, so only the placeholders created for this batch are
        // completed.
        List<IflowDocumentationEmbedding> existingRecords = this.iflowDocumentationEmbeddingDao.findByBatchId(
                iflowContentBatch.getId(),
                agentId,
                organizationId
        );
        // With no placeholders, the method returns early and the batch status is left unchanged
        // rather than set to completed.
        if (CollectionUtils.isEmpty(existingRecords)) {
            log.warn("#markBatchAndRecordsAsCompleted no embeddings found for batchId={}, agentId={}, organizationId={}",
                    iflowContentBatch.getId(), agentId, organizationId);
            return;
        }

        completeEmbeddings(iflowDocumentationId2Embedding, agentId, organizationId, existingRecords);

        this.iflowContentBatchPersistenceService.markBatchAsCompleted(iflowContentBatch, outputFileId);
    }

    /**
     * Matches each successful result to its placeholder by documentation id and completes that
     * placeholder with the parsed vector. Results without a placeholder are logged and skipped.
     * The model written is the one saved on the placeholder at submission time.
     */
    private void completeEmbeddings(
            Map<String, String> iflowDocumentationId2Embedding,
            String agentId, String organizationId,
            List<IflowDocumentationEmbedding> existingRecords
    ) {
        // If two records share a documentation id, the later one in the list takes the map slot
        // and only that one is completed.
        Map<String, IflowDocumentationEmbedding> documentationId2Embedding = new HashMap<>();
        for (IflowDocumentationEmbedding e : existingRecords) {
            documentationId2Embedding.put(e.getDocumentationId(), e);
        }

        for (Map.Entry<String, String> successfulEntry : iflowDocumentationId2Embedding.entrySet()) {
            String documentationId = successfulEntry.getKey();
            String commaSeparatedEmbedding = successfulEntry.getValue();

            IflowDocumentationEmbedding existingEmbedding = documentationId2Embedding.get(documentationId);
            if (existingEmbedding == null) {
                log.warn("No placeholder embedding found for documentationId={}", documentationId);
                continue;
            }

            // A value that does not parse as comma-separated floats throws NumberFormatException
            // here, and the exception propagates out of the transactional caller.
            float[] embeddingVector = parseVectorCsv(commaSeparatedEmbedding);

            log.debug("#completeEmbeddings completing embeddingId={}, documentationId={}, vectorLength={}",
                    existingEmbedding.getId(), documentationId, embeddingVector.length);

            this.iflowDocumentationEmbeddingDao.completeEmbeddingById(
                    embeddingVector,
                    existingEmbedding.getModel(),
                    existingEmbedding.getId(),
                    agentId,
                    organizationId
            );
        }
    }

    /**
     * Completes the successful placeholders first, then marks each failed documentation id with
     * its own error, and finally records the batch as partially completed with the batch-level
     * error message. The same no-placeholder early return as in the completed case applies.
     */
    @Override
    @Transactional
    public void markBatchAsPartiallyCompletedAndRecordsAsFailed(
            IflowContentBatch iflowContentBatch,
            String outputFileId,
            String errorMessage,
            Map<String, String> iflowDocumentationId2Embedding,
            Map<String, String> iflowDocumentationId2Error,
            String model,
            String agentId, String organizationId
    ) {
        log.debug("#markBatchAsPartiallyCompletedAndRecordsAsFailed batchId={} successCount={} failureCount={}",
                iflowContentBatch.getId(), iflowDocumentationId2Embedding.size(), iflowDocumentationId2Error.size());

        List<IflowDocumentationEmbedding> existingRecords = this.iflowDocumentationEmbeddingDao.findByBatchId(
                iflowContentBatch.getId(),
                agentId,
                organizationId
        );
        if (CollectionUtils.isEmpty(existingRecords)) {
            log.warn("#markBatchAsPartiallyCompletedAndRecordsAsFailed no embeddings found for batchId={}, agentId={}, organizationId={}",
                    iflowContentBatch.getId(), agentId, organizationId);
            return;
        }

        completeEmbeddings(iflowDocumentationId2Embedding, agentId, organizationId, existingRecords);

        // Failures are marked by documentation id rather than through the batch's placeholder
        // list, so an id in the error map need not match a placeholder of this batch.
        for (Map.Entry<String, String> failureEntry : iflowDocumentationId2Error.entrySet()) {
            this.iflowDocumentationEmbeddingDao.markEmbeddingAsFailedByDocumentationId(
                    failureEntry.getKey(),
                    agentId,
                    organizationId,
                    failureEntry.getValue()
            );
        }

        this.iflowContentBatchPersistenceService.markBatchAsPartiallyCompleted(
                iflowContentBatch, outputFileId, errorMessage
        );
    }

    @Override
    public BatchType getSupportedBatchType() {
        log.debug("#getSupportedBatchType");
        return BatchType.DOCUMENTATION_EMBEDDING;
    }

    /**
     * Splits on commas and parses each token; for example "0.5,-1.25" gives {0.5f, -1.25f}. An
     * empty string splits into one empty token, and Float.parseFloat throws NumberFormatException
     * for it, as it does for any non-numeric token.
     */
    private float[] parseVectorCsv(String commaSeparatedEmbedding) {
        String[] floatStrings = commaSeparatedEmbedding.split(",");
        float[] result = new float[floatStrings.length];
        for (int i = 0; i < floatStrings.length; i++) {
            result[i] = Float.parseFloat(floatStrings[i]);
        }
        return result;
    }
}
