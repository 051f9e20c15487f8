package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentationEmbeddingStatus;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Orchestrator for the "user disables iFlow documentation" flow.
 *
 * <p>Responsibilities split:
 * <ul>
 *   <li>DB state changes (mark active batches + records FAILED, fail PENDING docs, IN_BATCH
 *       embeddings and docs without embedding, disable iFlow documentation on the agent) run in
 *       {@link IflowContentBatchCancellationPersistenceService#failBatchesAndDisableDocumentation(Agent, String, String, boolean)}
 *       inside its own {@code @Transactional}.</li>
 *   <li>LLM provider calls (cancel + delete files per batch) run after the transaction returns, in
 *       a best-effort loop. Remote-call failures are logged but not propagated.</li>
 * </ul>
 * </p>
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class IflowContentBatchCancellationService {

    private final IflowContentBatchDao iflowContentBatchDao;

    private final IflowDocumentationDao iflowDocumentationDao;

    private final IflowDocumentationEmbeddingDao iflowDocumentationEmbeddingDao;

    private final AgentDao agentDao;

    private final PropertyBasedOpenAIClientProvider openAIClientProvider;

    private final IflowContentBatchCancellationPersistenceService iflowContentBatchCancellationPersistenceService;

    /**
     * Returns a snapshot of what would be cancelled if the user disabled iFlow documentation
     * for the given agent right now.
     */
    public DisableDocumentationPreview previewDisableImpact(String agentId, String organizationId, boolean batchMode) {
        // Throws ApplicationException before any counting when the agent is not found for this
        // organization.
        retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);

        // A snapshot only. Rows can change before a later cancel, so the cancel may affect
        // different numbers.
        int pendingCount = iflowDocumentationDao.countByStatusPerAgent(IflowDocumentationStatus.PENDING, agentId, organizationId);
        int inBatchCount = iflowDocumentationDao.countByStatusPerAgent(IflowDocumentationStatus.IN_BATCH, agentId, organizationId);
        int activeBatchesCount = iflowContentBatchDao.findActiveBatchesForAgent(agentId, organizationId).size();
        int embeddingPendingCount = 0;
        int embeddingInBatchCount = 0;
        // Embedding counts stay 0 when embeddings are unavailable, matching the cancel path, which
        // skips them then.
        if (iflowDocumentationEmbeddingDao.isEmbeddingAvailable()) {
            embeddingPendingCount = iflowDocumentationEmbeddingDao.countPendingByAgent(agentId, organizationId);
            embeddingInBatchCount = iflowDocumentationEmbeddingDao.countByStatusPerAgent(
                    IflowDocumentationEmbeddingStatus.IN_BATCH, agentId, organizationId);
        }

        return new DisableDocumentationPreview(
                pendingCount, inBatchCount, activeBatchesCount, embeddingPendingCount, embeddingInBatchCount);
    }

    /**
     * Cancels in-progress iFlow documentation for the agent: marks active batches + records FAILED,
     * fails pending content rows, in-batch embeddings and docs without embedding, disables iFlow
     * documentation on the agent, and then best-effort cancels and deletes the batches from the LLM provider.
     */
    public void cancelInProgressDocumentation(String agentId, String organizationId, boolean batchMode) {
        // Loaded before locking, so a missing agent fails without taking the lock.
        Agent agent = retrieveAgentIfBelongsToOrganization(agentId, organizationId, batchMode);

        // The key is per organization and agent. Work on one agent under this key is serialized,
        // while other agents run in parallel.
        String lockKey = "iflow_batch_content_" + organizationId + "_" + agentId;
        ProcessLock.lock(lockKey);
        List<IflowContentBatch> failedBatches;
        try {
            // Goes through a separate transactional bean so the DB changes run in one transaction.
            failedBatches = iflowContentBatchCancellationPersistenceService
                    .failBatchesAndDisableDocumentation(agent, agentId, organizationId, batchMode);
        } finally {
            // Released even if the transaction throws. The provider calls below run after release,
            // so slow remote calls never hold the lock.
            ProcessLock.unlock(lockKey);
        }

        // Only touch the provider for batches whose DB row was successfully marked FAILED.
        // Remote failures do not propagate.
        for (IflowContentBatch failedBatch : failedBatches) {
            cancelAndRemoveRemoteBatch(failedBatch, organizationId);
        }
    }

    private void cancelAndRemoveRemoteBatch(IflowContentBatch batch, String organizationId) {
        // Calls run in order: cancel, then input, output and error file deletes. The first
        // exception stops the rest, so a failed cancel leaves all three files.
        try {
            OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, batch.getBatchType());
            openAIClient.cancelBatchJob(batch.getOpenaiBatchId());
            openAIClient.deleteFile(batch.getOpenaiInputFileId());
            openAIClient.deleteFile(batch.getOpenaiOutputFileId());
            openAIClient.deleteFile(batch.getOpenaiErrorFileId());
        } catch (Exception exception) {
            // Only the message is logged, without a stack trace. The exception is not rethrown, so
            // the remaining batches are still processed.
            log.warn("#cancelAndRemoveRemoteBatch best-effort remote removal failed for internalBatchId={} organizationId={}: {}",
                    batch.getId(), organizationId, exception.getMessage());
        }
    }

    private Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId, boolean batchMode) {
        // The lookup is scoped by organization, so an agent of another organization is reported as
        // not found.
        Agent targetAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (targetAgent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return targetAgent;
    }
}
