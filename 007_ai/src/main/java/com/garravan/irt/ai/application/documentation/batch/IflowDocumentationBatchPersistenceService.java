/*
 * Records the outcome of documentation batches: it links records to a newly inserted batch, fails
 * records one by one or by batch id, and completes records from a batch's id-to-text results.
 * Record rows are written through IflowDocumentationDao, and the batch row's own status goes
 * through IflowContentBatchPersistenceService, always after the record updates. Every result text
 * is checked with IflowDocumentationRenderer.parse before it is stored as completed documentation;
 * a null parse marks that record FAILED instead. The write methods are @Transactional, so when
 * they are called through the Spring proxy the record and batch updates commit or roll back
 * together.
 */
package com.garravan.irt.ai.application.documentation.batch;

import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.application.batch.service.IflowContentBatchPersistenceService;
import com.garravan.irt.ai.domain.documentation.IflowDocumentationRenderer;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowDocumentationBatchPersistenceService implements BatchPersistenceService {

    private final IflowDocumentationDao iflowDocumentationDao;

    private final IflowContentBatchPersistenceService iflowContentBatchPersistenceService;

    private final IflowContentBatchDao iflowContentBatchDao;

    /**
     * Inserts the batch before touching any entry, then links each entry to the batch id, stamps
     * it, sets it IN_BATCH and saves it with one update per entry. The entries list must not be
     * null, because its size is logged first; an empty list still inserts the batch but links
     * nothing.
     */
    @Transactional
    public void saveBatchAndLinkEntriesWithBatch(
            IflowContentBatch iflowContentBatch,
            List<IflowDocumentation> entries
    ) {
        log.debug("#saveBatchAndLinkEntriesWithBatch batchId={}, entriesCount={}, agentId={}, organizationId={}",
                iflowContentBatch.getId(), entries.size(), iflowContentBatch.getAgentId(), iflowContentBatch.getOrganizationId());
        log.trace("#saveBatchAndLinkEntriesWithBatch iflowContentBatch={}, entries={}", iflowContentBatch, entries);

        // One timestamp is shared by every entry, so all records linked in this call carry the
        // same lastUpdatedAt.
        Date currentDate = new Date();

        iflowContentBatchDao.insert(iflowContentBatch);

        for (IflowDocumentation iflowDocumentation : entries) {
            iflowDocumentation.assignToBatch(iflowContentBatch.getId());
            iflowDocumentation.setLastUpdatedAt(currentDate);
            iflowDocumentation.setStatus(IflowDocumentationStatus.IN_BATCH);
            iflowDocumentationDao.update(iflowDocumentation);
        }
    }

    /**
     * Fails each record in memory through markAsFailed with the same message, then saves it; no
     * batch row is read or changed here.
     */
    @Transactional
    public void markEntriesAsFailed(List<IflowDocumentation> entries, String errorMessage) {
        log.debug("#markEntriesAsFailed entriesCount={}, errorMessage={}", entries.size(), errorMessage);
        log.trace("#markEntriesAsFailed entries={}", entries);

        for (IflowDocumentation iflowDocumentation : entries) {
            iflowDocumentation.markAsFailed(errorMessage);
            iflowDocumentationDao.update(iflowDocumentation);
        }
    }

    /**
     * Fails every record linked to the batch in one DAO call keyed by batch id, agent and
     * organization, without loading the records, and only then marks the batch itself failed with
     * the same message.
     */
    @Override
    @Transactional
    public void markBatchAndRecordsAsFailed(IflowContentBatch iflowContentBatch, String failureMessage) {
        log.debug("#markBatchAndRecordsAsFailed batchId={}, agentId={}, organizationId={}, failureMessage={}",
                iflowContentBatch.getId(), iflowContentBatch.getAgentId(), iflowContentBatch.getOrganizationId(), failureMessage);

        iflowDocumentationDao.updateStatusAndErrorMessageByBatchId(
                iflowContentBatch.getId(),
                IflowDocumentationStatus.FAILED,
                failureMessage,
                iflowContentBatch.getAgentId(),
                iflowContentBatch.getOrganizationId()
        );

        iflowContentBatchPersistenceService.markBatchAsFailed(iflowContentBatch, failureMessage);
    }

    /**
     * Keys of idToDocumentationText are documentation record ids and values are the model's
     * output. A null or empty map, or a set of ids none of which exist for this agent and
     * organization, returns early without marking the batch completed, so the batch keeps whatever
     * status it had. If at least one id is found, every map entry is written: each is either
     * completed with the text and model or failed by the JSON guard, and the batch is then marked
     * completed.
     */
    @Override
    @Transactional
    public void markBatchAndRecordsAsCompleted(
            IflowContentBatch iflowContentBatch,
            String outputFileId,
            Map<String, String> idToDocumentationText,
            String model,
            String agentId,
            String organizationId
    ) {
        log.debug("#markBatchAndRecordsAsCompleted batchId={}, outputFileId={}, recordCount={}, model={}, agentId={}, organizationId={}",
                iflowContentBatch.getId(), outputFileId,
                idToDocumentationText != null ? idToDocumentationText.size() : 0,
                model, agentId, organizationId);
        log.trace("#markBatchAndRecordsAsCompleted recordIds={}",
                idToDocumentationText != null ? idToDocumentationText.keySet() : null);

        if (MapUtils.isEmpty(idToDocumentationText)) {
            log.warn("#markBatchAndRecordsAsCompleted: idToDocumentationText is empty for batchId={}, agentId={}, organizationId={}",
                    iflowContentBatch.getId(), agentId, organizationId);
            return;
        }

        List<String> ids = new ArrayList<>(idToDocumentationText.keySet());

        // Used only as an existence check; the loop below iterates the map, not this list.
        List<IflowDocumentation> existingDocumentations = iflowDocumentationDao.findByIds(ids, agentId, organizationId);
        if (CollectionUtils.isEmpty(existingDocumentations)) {
            log.warn("#markBatchAndRecordsAsCompleted: no documentation records found in DB for batchId={}, ids={}, agentId={}, organizationId={}",
                    iflowContentBatch.getId(), ids, agentId, organizationId);
            return;
        }

        // Completed records share this timestamp, while records failed by the JSON guard each get
        // a fresh Date.
        Date currentDate = new Date();
        String batchId = iflowContentBatch.getId();

        for (Map.Entry<String, String> idToDocumentationEntry : idToDocumentationText.entrySet()) {
            String recordId = idToDocumentationEntry.getKey();
            String documentationText = idToDocumentationEntry.getValue();

            // Guard: if OpenAI returned an error message or any non-JSON content,
            // mark this record as FAILED instead of COMPLETED.
            if (IflowDocumentationRenderer.parse(documentationText) == null) {
                log.warn("#markBatchAndRecordsAsCompleted: non-JSON response for recordId={}, marking as failed", recordId);
                iflowDocumentationDao.markIflowDocumentationsAsFailedById(
                        recordId,
                        batchId,
                        "OpenAI returned non-JSON documentation response",
                        new Date(),
                        agentId,
                        organizationId
                );
                // Skipping ahead keeps a record from being completed right after it was failed.
                continue;
            }

            iflowDocumentationDao.completeIflowDocumentationById(
                    recordId,
                    batchId,
                    documentationText,
                    model,
                    currentDate,
                    agentId,
                    organizationId
            );
        }

        // Reached even when some records were failed by the guard; those records keep their FAILED
        // status while the batch is marked completed.
        iflowContentBatchPersistenceService.markBatchAsCompleted(iflowContentBatch, outputFileId);
    }

    /**
     * Applies the same JSON guard to the success map, fails each id in the failure map with its
     * own message, and then marks the batch partially completed with batchErrorMessage. Both maps
     * must be non-null, because their sizes are logged first. Every write here uses one shared
     * timestamp.
     */
    @Override
    @Transactional
    public void markBatchAsPartiallyCompletedAndRecordsAsFailed(
            IflowContentBatch iflowContentBatch,
            String outputFileId,
            String batchErrorMessage,
            Map<String, String> idToSuccessPayload,
            Map<String, String> idToFailureMessage,
            String model,
            String agentId,
            String organizationId
    ) {
        log.debug("#markBatchAsPartiallyCompletedAndRecordsAsFailed batchId={}, outputFileId={}, batchErrorMessage={}, successCount={}, failureCount={}, model={}, agentId={}, organizationId={}",
                iflowContentBatch.getId(), outputFileId, batchErrorMessage, idToSuccessPayload.size(), idToFailureMessage.size(),
                model, agentId, organizationId);
        log.trace("#markBatchAsPartiallyCompletedAndRecordsAsFailed successIds={}, failureIds={}",
                idToSuccessPayload.keySet(), idToFailureMessage.keySet());

        String batchId = iflowContentBatch.getId();
        Date currentDate = new Date();

        for (Map.Entry<String, String> idToSuccessEntry : idToSuccessPayload.entrySet()) {
            String recordId = idToSuccessEntry.getKey();
            String documentationText = idToSuccessEntry.getValue();

            // Guard: if OpenAI returned an error message or any non-JSON content,
            // mark this record as FAILED instead of COMPLETED.
            if (IflowDocumentationRenderer.parse(documentationText) == null) {
                log.warn("#markBatchAsPartiallyCompletedAndRecordsAsFailed: non-JSON response for recordId={}, marking as failed", recordId);
                iflowDocumentationDao.markIflowDocumentationsAsFailedById(
                        recordId,
                        batchId,
                        "OpenAI returned non-JSON documentation response",
                        currentDate,
                        agentId,
                        organizationId
                );
                continue;
            }

            iflowDocumentationDao.completeIflowDocumentationById(
                    recordId,
                    batchId,
                    documentationText,
                    model,
                    currentDate,
                    agentId,
                    organizationId
            );
        }

        // Runs after the success loop, so an id present in both maps ends up FAILED with the
        // failure-map message.
        for (Map.Entry<String, String> idToFailureEntry : idToFailureMessage.entrySet()) {
            String recordId = idToFailureEntry.getKey();
            String failureMessage = idToFailureEntry.getValue();
            iflowDocumentationDao.markIflowDocumentationsAsFailedById(
                    recordId,
                    batchId,
                    failureMessage,
                    currentDate,
                    agentId,
                    organizationId
            );
        }

        iflowContentBatchPersistenceService.markBatchAsPartiallyCompleted(iflowContentBatch, outputFileId, batchErrorMessage);
    }

    /**
     * Ties this implementation to DOCUMENTATION batches.
     */
    @Override
    public BatchType getSupportedBatchType() {
        log.trace("#getSupportedBatchType");
        return BatchType.DOCUMENTATION;
    }
}
