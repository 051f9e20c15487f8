/*
 * Runs the database side of disabling iFlow documentation for one agent inside one transaction.
 * First, active batches are failed through the BatchPersistenceService registered for their batch
 * type. Next, PENDING documentations are failed in bounded chunks, and then embedding work is
 * failed when embeddings are available. Last, the agent's flag is switched off and saved. A batch
 * whose failing throws is logged and left out of the returned list, while the remaining steps
 * still run.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Performs the DB-only part of "user disables iFlow documentation":
 * marks active batches (and their records) as FAILED, fails PENDING content rows,
 * IN_BATCH embedding rows and documentations without embedding, and disables
 * iFlow documentation on the agent.
 */
@Service
@Slf4j
public class IflowContentBatchCancellationPersistenceService {

    /**
     * Reason text persisted on FAILED rows by the user-initiated "disable iFlow documentation" cascade.
     */
    private static final String USER_CANCELLATION_REASON =
            "Cancelled by user: iFlow documentation disabled";

    /**
     * The number of rows fetched and failed in each round of the two drain loops.
     */
    private static final int PENDING_FAIL_BATCH_SIZE = 800;

    /**
     * A drain stops once the round counter passes this value, which allows at most 1001 rounds, or
     * 1001 × 800 = 800,800 rows per loop.
     */
    private static final int MAX_DRAIN_ITERATIONS = 1000;

    /**
     * Built once in the constructor, this map is keyed by each service's supported batch type.
     */
    private final Map<BatchType, BatchPersistenceService> batchPersistenceServices;

    private final IflowContentBatchDao iflowContentBatchDao;

    private final IflowDocumentationDao iflowDocumentationDao;

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;

    private final AgentDao agentDao;

    public IflowContentBatchCancellationPersistenceService(List<BatchPersistenceService> batchPersistenceServices,
                                                           IflowContentBatchDao iflowContentBatchDao,
                                                           IflowDocumentationDao iflowDocumentationDao,
                                                           IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao,
                                                           AgentDao agentDao) {
        // Collectors.toMap throws IllegalStateException on a duplicate batch type, so construction
        // of this bean fails.
        this.batchPersistenceServices = batchPersistenceServices.stream()
                .collect(Collectors.toMap(BatchPersistenceService::getSupportedBatchType, Function.identity()));
        this.iflowContentBatchDao = iflowContentBatchDao;
        this.iflowDocumentationDao = iflowDocumentationDao;
        this.iflowDocumentationEmbeddingDao = iflowDocumentationEmbeddingDao;
        this.agentDao = agentDao;
    }

    /**
     * Marks all active batches (and their records) for the agent as FAILED, fails PENDING
     * content rows, fails IN_BATCH embedding rows and documentations without embedding,
     * and disables iFlow documentation on the agent.
     *
     * <p>Returns the list of batches that were successfully marked FAILED so the caller can
     * cancel and remove them from the LLM provider.</p>
     */
    @Transactional
    public List<IflowContentBatch> failBatchesAndDisableDocumentation(Agent agent, String agentId,
                                                                      String organizationId, boolean batchMode) {
        List<IflowContentBatch> activeBatches =
                iflowContentBatchDao.findActiveBatchesForAgent(agentId, organizationId);
        log.debug("#failBatchesAndDisableDocumentation agentId={} organizationId={} activeBatches={}",
                agentId, organizationId, activeBatches.size());

        // Batches are handled first, and only those marked FAILED are returned to the caller. The
        // drains after this run even if some batches failed.
        List<IflowContentBatch> failedBatches = markBatchesAsFailed(activeBatches, agentId, organizationId);
        failPendingDocumentations(agentId, organizationId);
        failEmbeddings(agentId, organizationId);

        // The flag is changed on the deserialized view, so it is serialized back before
        // agentDao.update saves the agent.
        agent.getDeserializedAdditionalData().setEnableIFlowDocumentation(false);
        agent.serializeAdditionalData();

        agentDao.update(agent, batchMode);
        return failedBatches;
    }

    /**
     * Uses one try per batch, so an unsupported type or a persistence error skips only that batch
     * and keeps it out of the result.
     */
    private List<IflowContentBatch> markBatchesAsFailed(List<IflowContentBatch> activeBatches, String agentId, String organizationId) {
        List<IflowContentBatch> failedBatches = new ArrayList<>();
        for (IflowContentBatch activeBatch : activeBatches) {
            try {
                BatchPersistenceService batchPersistenceService = resolveBatchPersistenceService(activeBatch.getBatchType());
                batchPersistenceService.markBatchAndRecordsAsFailed(activeBatch, USER_CANCELLATION_REASON);
                failedBatches.add(activeBatch);
            } catch (Exception exception) {
                log.error("#markBatchesAsFailed failed for internalBatchId={} agentId={} organizationId={}",
                        activeBatch.getId(), agentId, organizationId, exception);
            }
        }
        return failedBatches;
    }

    /**
     * Drains all PENDING documentations for the agent in bounded chunks.
     *
     * <p>IN_BATCH docs are not touched here.
     */
    private void failPendingDocumentations(String agentId, String organizationId) {
        int totalFailed = 0;
        int guard = 0;
        while (true) {
            // Each round fetches again from the start, relying on rows marked in the previous
            // round no longer having PENDING status.
            List<IflowDocumentation> pendingDocumentations = iflowDocumentationDao.findIflowDocumentationsByStatus(
                    IflowDocumentationStatus.PENDING, PENDING_FAIL_BATCH_SIZE, agentId, organizationId);
            if (pendingDocumentations.isEmpty()) {
                break;
            }
            List<String> pendingIds = pendingDocumentations.stream().map(AbstractEntity::getId).collect(Collectors.toList());
            // The returned count can be lower than the number of ids fetched, for example when
            // rows changed status in the meantime.
            int markedCount = iflowDocumentationDao.markPendingDocumentationsAsFailedByIds(
                    pendingIds, USER_CANCELLATION_REASON, new Date(), agentId, organizationId);
            totalFailed += markedCount;
            // Short-circuit evaluation means a zero-progress round breaks without counting.
            // Without this check, rows that keep coming back unchanged would loop until the cap.
            if (markedCount == 0 || ++guard > MAX_DRAIN_ITERATIONS) {
                // Safety net: stop when a chunk makes no progress or the iteration limit is reached.
                log.warn("#failPendingDocumentations stopped early agentId={} organizationId={} totalFailed={} iterations={}",
                        agentId, organizationId, totalFailed, guard);
                break;
            }
        }
        log.debug("#failPendingDocumentations failedPendingDocumentations={} agentId={} organizationId={}",
                totalFailed, agentId, organizationId);
    }

    private void failEmbeddings(String agentId, String organizationId) {
        // With embeddings unavailable, neither the embedding rows nor the documentations that lack
        // embeddings are touched.
        if (!iflowDocumentationEmbeddingDao.isEmbeddingAvailable()) {
            return;
        }
        // Unlike the documentations, IN_BATCH embeddings are failed in a single bulk call with no
        // chunking.
        int failedInBatch = iflowDocumentationEmbeddingDao
                .markInBatchEmbeddingsAsFailedPerAgent(USER_CANCELLATION_REASON, agentId, organizationId);
        int failedDocumentations = failDocumentationsNeedingEmbedding(agentId, organizationId);
        log.debug("#failEmbeddings failedInBatchEmbeddings={} failedDocumentations={} agentId={} organizationId={}",
                failedInBatch, failedDocumentations, agentId, organizationId);
    }

    /**
     * Drains documentations of the given agent that have no embedding yet and fails them in bounded
     * chunks, until a fetched chunk comes back empty or the iteration limit is reached.
     */
    private int failDocumentationsNeedingEmbedding(String agentId, String organizationId) {
        int totalFailed = 0;
        int guard = 0;
        while (true) {
            // This loop ends only if documentations set to FAILED drop out of this query. If they
            // do not, the same rows return every round until the iteration cap stops it.
            List<IflowDocumentation> documentationsNeedingEmbedding = iflowDocumentationEmbeddingDao
                    .findDocumentationsWithoutEmbedding(PENDING_FAIL_BATCH_SIZE, agentId, organizationId);
            if (documentationsNeedingEmbedding.isEmpty()) {
                break;
            }
            for (IflowDocumentation documentation : documentationsNeedingEmbedding) {
                documentation.setStatus(IflowDocumentationStatus.FAILED);
                documentation.setErrorGenerationMsg(USER_CANCELLATION_REASON);
                documentation.setLastUpdatedAt(new Date());
                // Saves each documentation individually, so one chunk costs up to 800 update
                // calls.
                iflowDocumentationDao.update(documentation);
            }
            // Adds the number of rows fetched, not a count of confirmed updates.
            totalFailed += documentationsNeedingEmbedding.size();
            if (++guard > MAX_DRAIN_ITERATIONS) {
                log.warn("#failDocumentationsNeedingEmbedding stopped early agentId={} organizationId={} totalFailed={}",
                        agentId, organizationId, totalFailed);
                break;
            }
        }
        return totalFailed;
    }

    /**
     * An unregistered batch type throws here, and markBatchesAsFailed catches that and skips the
     * batch.
     */
    private BatchPersistenceService resolveBatchPersistenceService(BatchType batchType) {
        BatchPersistenceService batchPersistenceService = batchPersistenceServices.get(batchType);
        if (batchPersistenceService == null) {
            throw new IllegalStateException("Unsupported batch type: " + batchType);
        }
        return batchPersistenceService;
    }
}
