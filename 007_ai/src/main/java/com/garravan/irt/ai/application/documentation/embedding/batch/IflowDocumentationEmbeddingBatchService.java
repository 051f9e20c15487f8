/*
 * Walks every active organization, then each CPI agent whose additional data enables
 * documentation, embedding and the embedding scheduler, and submits at most one OpenAI embedding
 * batch per agent, built from up to 200 documentation records that still lack an embedding. Work
 * for each agent runs under a ProcessLock keyed by organization and agent id, released in a
 * finally block. No batch is made when embeddings are unavailable, when OpenAI already has an
 * in-progress documentation-embedding batch for the agent, or when nothing is pending. After
 * upload and batch creation the batch is saved and the records are linked to it; non-retryable
 * failures mark the records failed instead.
 */
package com.garravan.irt.ai.application.documentation.embedding.batch;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchPollService;
import com.garravan.irt.ai.infrastructure.documentation.IflowDocumentationEmbeddingBatchJsonlGenerator;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationEmbeddingDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Creates OpenAI embedding batch API batches for documentation records that do not have an embedding vector yet.
 * One batch per (agent, organization).
 */
@Slf4j
@Service
@AllArgsConstructor
public class IflowDocumentationEmbeddingBatchService {

    /**
     * Upper bound on records taken into one batch per agent per run; records beyond it stay
     * pending for a later run.
     */
    private static final int BATCH_FETCH_LIMIT = 200;

    private final IflowDocumentationEmbeddingDao embeddingDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowDocumentationEmbeddingBatchPersistenceService embeddingBatchPersistenceService;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IflowContentBatchPollService iflowContentBatchPollService;

    /**
     * Built here rather than injected; one instance serves every call on this service.
     */
    private final IflowDocumentationEmbeddingBatchJsonlGenerator jsonlGenerator = new IflowDocumentationEmbeddingBatchJsonlGenerator();

    /**
     * Exceptions are caught per organization, so a failure in one organization does not stop the
     * loop over the remaining ones.
     */
    public void createEmbeddingBatches() {
        log.debug("#createEmbeddingBatches");

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();

        for (String organizationId : organizationIds) {
            try {
                createEmbeddingBatchesForOrganization(organizationId);
            } catch (Exception exception) {
                log.error("#createEmbeddingBatches failedForOrganization organizationId={}", organizationId, exception);
            }
        }
    }

    /**
     * Exceptions are caught per agent, so one failing agent does not skip the rest of the
     * organization.
     */
    public void createEmbeddingBatchesForOrganization(String organizationId) {
        log.debug("#createEmbeddingBatchesForOrganization organizationId={}", organizationId);

        AgentSearchCriteria searchCriteria = new AgentSearchCriteria(organizationId);
        searchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentDao.searchByCriteria(searchCriteria);

        for (Agent agent : agents) {
            Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
            // All three flags must be true; any disabled flag skips the agent before the lock is
            // taken.
            if (!additionalData.isEnableIFlowDocumentation()
                    || !additionalData.isEnableIFlowDocumentationEmbedding()
                    || !additionalData.isEnableIFlowDocumentationEmbeddingScheduler()) {
                continue;
            }
            String agentId = agent.getId();

            // The key joins organization and agent, e.g. organization o1 and agent a7 give
            // iflow_batch_content_o1_a7, so the locked section covers one agent in one
            // organization.
            String lockKey = "iflow_batch_content_" + organizationId + "_" + agentId;
            ProcessLock.lock(lockKey);
            try {
                createEmbeddingBatchForAgent(agentId, organizationId);
            } catch (Exception exception) {
                log.error("#createEmbeddingBatchesForOrganization failed agentId={} organizationId={}", agentId, organizationId, exception);
            } finally {
                ProcessLock.unlock(lockKey);
            }
        }
    }

    private void createEmbeddingBatchForAgent(String agentId, String organizationId) {
        if (!embeddingDao.isEmbeddingAvailable()) {
            log.debug(
                "#createEmbeddingBatchForAgent skipping agentId={} organizationId={} - embeddings not available",
                agentId, organizationId
            );
            return;
        }

        // While OpenAI still reports an in-progress documentation-embedding batch for this agent,
        // this run submits nothing new.
        if (iflowContentBatchPollService.hasInProgressBatchesOnOpenAI(
            agentId, organizationId, BatchType.DOCUMENTATION_EMBEDDING
        )) {
            log.debug(
                "#createEmbeddingBatchForAgent skipping agentId={} organizationId={} - OpenAI has in-progress embedding batches",
                agentId, organizationId
            );
            return;
        }

        List<IflowDocumentation> pendingDocs = embeddingDao.findDocumentationsWithoutEmbedding(
            BATCH_FETCH_LIMIT, agentId, organizationId
        );
        if (CollectionUtils.isEmpty(pendingDocs)) {
            return;
        }

        // The client is chosen per organization; its model is used both in the JSONL request lines
        // and when persisting, so the stored model matches the one requested.
        OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION_EMBEDDING);
        String model = openAIClient.getModel();

        byte[] jsonlBytes = jsonlGenerator.generateJsonlBytes(pendingDocs, model);

        // A null or empty payload means there is nothing to upload, so no OpenAI call is made.
        if (jsonlBytes == null || jsonlBytes.length == 0) {
            return;
        }

        // Declared outside the try so the error logs show how far the calls got: both null means
        // the upload failed, a file id with a null batch id means batch creation failed.
        String inputFileId = null;
        String batchApiId = null;
        try {
            inputFileId = openAIClient.uploadBatchBytes(jsonlBytes);
            batchApiId = openAIClient.createBatchJobEmbeddings(inputFileId);

            IflowContentBatch iflowContentBatch = IflowContentBatch.newIflowContentBatch(
                batchApiId, inputFileId, agentId, organizationId, BatchType.DOCUMENTATION_EMBEDDING
            );
            // Saved only after OpenAI returned both ids, so the persisted batch carries the real
            // file and batch ids.
            embeddingBatchPersistenceService.saveBatchAndLinkEntriesWithBatch(iflowContentBatch, pendingDocs, model);

            log.debug(
                "#createEmbeddingBatchForAgent created batch agentId={} organizationId={} entriesCount={} batchApiId={}",
                agentId, organizationId, pendingDocs.size(), batchApiId
            );

        } catch (ApplicationException applicationException) {
            // Retryable errors propagate to createEmbeddingBatchesForOrganization, which logs
            // them; the records are not marked failed here and remain for a later run.
            if (applicationException.isRetryable()) {
                throw applicationException;
            }
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(applicationException);
            embeddingBatchPersistenceService.markEntriesAsFailed(pendingDocs, agentId, organizationId, rootCauseMessage);
            log.error(
                "#createEmbeddingBatchForAgent nonRetryableError agentId={} organizationId={} batchApiId={} inputFileId={} errorMsg={}",
                agentId, organizationId, batchApiId, inputFileId, applicationException.getMessage(), applicationException
            );
        } catch (Exception exception) {
            // Any other error marks the whole set of pending records failed with the root cause
            // message.
            String rootCauseMessage = ExceptionUtils.getRootCauseMessage(exception);
            embeddingBatchPersistenceService.markEntriesAsFailed(pendingDocs, agentId, organizationId, rootCauseMessage);
            log.error(
                "#createEmbeddingBatchForAgent internalError agentId={} organizationId={} batchApiId={} inputFileId={} rootCauseMsg={}",
                agentId, organizationId, batchApiId, inputFileId, rootCauseMessage, exception
            );
        }
    }
}
