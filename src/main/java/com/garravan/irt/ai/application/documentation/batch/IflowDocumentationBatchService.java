/*
 * Turns PENDING documentation entries into OpenAI batches, one batch of at most 200 per enabled
 * CPI agent of each active organization. For each batch it attaches payloads, builds a JSONL file
 * with the organization's model, uploads it, creates the batch job, then saves the batch record
 * linked to the entries. Each organization and each agent has its own try block, so one failure
 * does not stop the rest. A per-agent process lock wraps the work, and an agent whose
 * documentation batch is still in progress on OpenAI is skipped.
 */
package com.garravan.irt.ai.application.documentation.batch;

import com.garravan.irt.ai.application.batch.service.IflowContentBatchPollService;
import com.garravan.irt.ai.infrastructure.documentation.IflowDocumentationBatchJsonlGenerator;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IflowDocumentationDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Creates OpenAI batch jobs (/v1/responses) for PENDING iFlow documentation requests, one batch per
 * (agent, organization), for agents with iFlow documentation enabled. Run by a Camel timer.
 */
@Slf4j
@Service
@AllArgsConstructor
public class IflowDocumentationBatchService {

    /**
     * With 450 PENDING entries, one run sends 200. The rest wait for later runs, and those runs
     * also wait until that batch is no longer in progress on OpenAI.
     */
    private static final int BATCH_FETCH_LIMIT = 200;

    private final IflowDocumentationDao iflowDocumentationDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowDocumentationBatchPersistenceService batchPersistenceService;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IflowContentBatchPollService iflowContentBatchPollService;
    private final IflowDocumentationBatchJsonlGenerator jsonlGenerator;

    public void createIflowDocumentationBatches() {
        log.debug("#createIflowDocumentationBatches");
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            try {
                createBatchesForOrganization(organizationId);
            } catch (Exception exception) {
                // Catching here keeps one organization's failure, such as a failing agent search,
                // from skipping the remaining organizations.
                log.error("#createIflowDocumentationBatches failedForOrganization organizationId={}", organizationId, exception);
            }
        }
    }

    private void createBatchesForOrganization(String organizationId) {
        AgentSearchCriteria searchCriteria = new AgentSearchCriteria(organizationId);
        // Only CPI agents are searched, and each must also have enableIFlowDocumentation set in
        // its additional data.
        searchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        for (Agent agent : agentDao.searchByCriteria(searchCriteria)) {
            if (!agent.getDeserializedAdditionalData().isEnableIFlowDocumentation()) {
                continue;
            }
            // One key per organization and agent: organization o1 with agent a7 gives
            // iflow_batch_content_o1_a7, so different agents never share a lock.
            String lockKey = "iflow_batch_content_" + organizationId + "_" + agent.getId();
            ProcessLock.lock(lockKey);
            // The finally block unlocks on success and on failure, including a retryable
            // ApplicationException rethrown from createBatchForAgent, which is then logged here.
            try {
                createBatchForAgent(agent.getId(), organizationId);
            } catch (Exception exception) {
                log.error("#createBatchesForOrganization failed agentId={} organizationId={}", agent.getId(), organizationId, exception);
            } finally {
                ProcessLock.unlock(lockKey);
            }
        }
    }

    private void createBatchForAgent(String agentId, String organizationId) {
        // Checked before any database or file work, so no new batch is created while OpenAI still
        // reports a documentation batch in progress for this agent.
        if (iflowContentBatchPollService.hasInProgressBatchesOnOpenAI(agentId, organizationId, BatchType.DOCUMENTATION)) {
            log.debug("#createBatchForAgent skipping agentId={} - OpenAI has in-progress documentation batches", agentId);
            return;
        }
        List<IflowDocumentation> pendingDocs = iflowDocumentationDao.findIflowDocumentationsByStatus(
            IflowDocumentationStatus.PENDING, BATCH_FETCH_LIMIT, agentId, organizationId);
        if (CollectionUtils.isEmpty(pendingDocs)) {
            return;
        }
        for (IflowDocumentation documentation : pendingDocs) {
            if (documentation.getPayloadId() != null) {
                documentation.setBlobStoreEntry(blobStoreEntryDao.getByIdAndOrganizationId(documentation.getPayloadId(), organizationId));
            }
        }

        // The client and its model depend on organization and batch type, and the model name goes
        // into the JSONL request lines.
        OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, BatchType.DOCUMENTATION);
        String model = openAIClient.getModel();
        byte[] jsonlBytes = jsonlGenerator.generateJsonlBytesForDocumentation(pendingDocs, model);
        // Null or empty output means nothing to send: there is no upload, and the entries stay
        // PENDING for the next run.
        if (jsonlBytes == null || jsonlBytes.length == 0) {
            return;
        }

        // Both start null so the error logs show how far the call got. Both null means the upload
        // failed; only batchApiId null means batch creation failed.
        String inputFileId = null;
        String batchApiId = null;
        try {
            inputFileId = openAIClient.uploadBatchBytes(jsonlBytes);
            batchApiId = openAIClient.createBatchJobResponses(inputFileId);
            IflowContentBatch iflowContentBatch = IflowContentBatch.newIflowContentBatch(
                batchApiId, inputFileId, agentId, organizationId, BatchType.DOCUMENTATION);
            // Runs only after OpenAI has accepted the batch, so a failure here is logged with the
            // ids of a batch that already exists.
            batchPersistenceService.saveBatchAndLinkEntriesWithBatch(iflowContentBatch, pendingDocs);
            log.debug("#createBatchForAgent created batch agentId={} entriesCount={} batchApiId={}", agentId, pendingDocs.size(), batchApiId);
        } catch (ApplicationException applicationException) {
            // A retryable error leaves the entries PENDING and propagates to the caller's catch,
            // so a later run tries them again.
            if (applicationException.isRetryable()) {
                throw applicationException;
            }
            // A non-retryable error marks every entry of this batch as failed with the root-cause
            // message.
            batchPersistenceService.markEntriesAsFailed(pendingDocs, ExceptionUtils.getRootCauseMessage(applicationException));
            log.error("#createBatchForAgent nonRetryableError agentId={} batchApiId={} inputFileId={}", agentId, batchApiId, inputFileId, applicationException);
        } catch (Exception exception) {
            // Any other exception is handled like a non-retryable one.
            batchPersistenceService.markEntriesAsFailed(pendingDocs, ExceptionUtils.getRootCauseMessage(exception));
            log.error("#createBatchForAgent internalError agentId={} batchApiId={} inputFileId={}", agentId, batchApiId, inputFileId, exception);
        }
    }
}
