/*
 * Walks every active organization's CPI agents and asks OpenAI for the status of each batch that
 * the database lists as active for that agent, holding a ProcessLock keyed by organization and
 * agent while doing so. A "completed" status downloads the output file and hands it to the
 * finalizer. A "failed", "cancelled" or "expired" status builds a failure message and marks the
 * batch and its records through the BatchPersistenceService registered for its BatchType. Any
 * other status leaves the batch for the next poll. Errors are contained at three levels: per
 * batch, per agent and per organization. A separate public check reports whether OpenAI still runs
 * a batch of a given type, so callers can avoid starting another.
 */
package com.garravan.irt.ai.application.batch.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.ai.application.batch.BatchFinalizeContext;
import com.garravan.irt.ai.application.batch.BatchPersistenceService;
import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.progress.ProcessLock;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Polls OpenAI for the status of active batch jobs.
 * <p>
 * When a batch completes:
 * 1. Downloads output .jsonl to server filesystem
 * 2. Delegates to {@link IflowContentBatchFinalizer} for finalization
 * <p>
 * When a batch fails/cancelled/expired:
 * 1. Marks the batch as FAILED
 * 2. Marks all associated records as FAILED
 */
@Service
@Slf4j
public class IflowContentBatchPollService {

    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms. A batch older than this whose status can't be fetched
     * is ignored by the in-progress check.
     */
    private static final long BATCH_EXPIRY_MILLIS = 12L * 60 * 60 * 1000; // 12 hours

    /**
     * One persistence service per BatchType, built from the injected list. The type of each stored
     * batch decides how it is marked as failed.
     */
    private final Map<BatchType, BatchPersistenceService> batchPersistenceServices;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;
    private final IflowContentBatchDao iflowContentBatchDao;
    private final IflowContentBatchFinalizer iflowContentBatchFinalizer;

    public IflowContentBatchPollService(
        List<BatchPersistenceService> batchPersistenceServices,
        OrganizationDao organizationDao,
        AgentDao agentDao,
        PropertyBasedOpenAIClientProvider openAIClientProvider,
        IflowContentBatchDao iflowContentBatchDao,
        IflowContentBatchFinalizer iflowContentBatchFinalizer
    ) {
        // Collectors.toMap without a merge function throws IllegalStateException when two services
        // report the same BatchType, so startup fails rather than silently picking one of them.
        this.batchPersistenceServices = batchPersistenceServices.stream()
            .collect(Collectors.toMap(
                BatchPersistenceService::getSupportedBatchType,
                Function.identity()
            ));
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.openAIClientProvider = openAIClientProvider;
        this.iflowContentBatchDao = iflowContentBatchDao;
        this.iflowContentBatchFinalizer = iflowContentBatchFinalizer;
    }

    public void pollIflowContentBatches() {
        log.debug("#pollIflowContentBatches");
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        // The try inside this loop means a failure to load one organization's agents is logged and
        // the loop moves on to the next organization.
        for (String organizationId : organizationIds) {
            try {
                log.debug("#pollIflowContentBatches organizationId={}", organizationId);
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                // Only CPI agents are polled. Agents on other platforms never have their batches
                // checked here.
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    // The key combines organization and agent, so polling for one agent is
                    // serialized while other agents can be handled independently.
                    String lockKey = "iflow_batch_content_" + organizationId + "_" + agent.getId();
                    // The lock is taken before the try, so the finally only unlocks after lock()
                    // has returned. If lock() throws, the outer catch logs it and the remaining
                    // agents of that organization are skipped.
                    ProcessLock.lock(lockKey);
                    try {
                        pollBatchesForAgent(agent, organizationId);
                    } catch (Exception permanentError) {
                        log.error(
                            "#pollIflowContentBatches permanentError organizationId={} agentId={}",
                            organizationId,
                            agent.getId(),
                            permanentError
                        );
                    } finally {
                        ProcessLock.unlock(lockKey);
                    }
                }
            } catch (Exception permanentError) {
                log.error(
                    "#pollIflowDocumentationBatches failedForOrganization organizationId={}",
                    organizationId,
                    permanentError
                );
            }
        }
    }

    private void pollBatchesForAgent(Agent agent, String organizationId) {
        log.debug("#pollBatchesForAgent organizationId={} agentId={}", organizationId, agent.getId());
        List<IflowContentBatch> activeBatches = iflowContentBatchDao.findActiveBatchesForAgent(
            agent.getId(),
            organizationId
        );

        // With no active batches, no OpenAI client is requested and no calls are made.
        if (activeBatches.isEmpty()) {
            log.debug(
                "#noActiveBatches organizationId={} agentId={}",
                organizationId,
                agent.getId()
            );
            return;
        }

        for (IflowContentBatch iflowContentBatch : activeBatches) {
            // Resolved outside the per-batch try, so an unsupported BatchType raises
            // IllegalStateException that ends the loop for this agent and is only logged by the
            // caller. The batch itself is not marked failed.
            BatchPersistenceService batchPersistenceService = resolveBatchPersistenceService(iflowContentBatch.getBatchType());
            try {
                // The client is chosen per organization and batch type, so batches of different
                // types may be checked through different clients.
                JsonNode statusNode = openAIClientProvider.getClient(organizationId, iflowContentBatch.getBatchType()).getBatchJobStatus(iflowContentBatch.getOpenaiBatchId());
                // path(...).asText() yields an empty string when "status" is absent, which falls
                // through to the pending branch instead of throwing.
                String status = statusNode.path("status").asText();

                if ("completed".equalsIgnoreCase(status)) {
                    handleCompletedBatch(iflowContentBatch, statusNode, agent, organizationId);
                } else if ("failed".equalsIgnoreCase(status)
                    || "cancelled".equalsIgnoreCase(status)
                    || "expired".equalsIgnoreCase(status)) {
                    handleBatchFailure(iflowContentBatch, statusNode, status, batchPersistenceService);
                } else {
                    log.debug(
                        "#batchPending internalBatchId={} openAiBatch={} openAiStatus={} rawStatusNode={}",
                        iflowContentBatch.getId(),
                        iflowContentBatch.getOpenaiBatchId(),
                        status,
                        statusNode
                    );
                }
            } catch (ApplicationException applicationException) {
                // Retryable errors leave the batch untouched so the next poll retries it.
                // Non-retryable ones mark it and its records failed using the root cause message.
                boolean retryable = applicationException.isRetryable();
                if (retryable) {
                    log.warn(
                        "#pollBatch retryableError internalBatchId={} organizationId={} agentId={} message={}",
                        iflowContentBatch.getId(),
                        organizationId,
                        agent.getId(),
                        applicationException.getMessage(),
                        applicationException
                    );
                } else {
                    // This branch also covers ApplicationExceptions thrown by
                    // handleCompletedBatch, for example a missing output_file_id, depending on
                    // whether they report themselves as retryable.
                    batchPersistenceService.markBatchAndRecordsAsFailed(
                        iflowContentBatch,
                        ExceptionUtils.getRootCauseMessage(applicationException)
                    );
                    log.error(
                        "#pollBatch not recoverable error internalBatchId={} organizationId={} agentId={}",
                        iflowContentBatch.getId(),
                        organizationId,
                        agent.getId(),
                        applicationException
                    );
                }
            } catch (Exception permanentError) {
                // Any other exception, including one raised during download or finalization, marks
                // the batch and its records failed so it leaves the active set.
                batchPersistenceService.markBatchAndRecordsAsFailed(
                    iflowContentBatch,
                    ExceptionUtils.getRootCauseMessage(permanentError)
                );
                log.error(
                    "#pollBatch unexpectedError internalBatchId={} organizationId={} agentId={}",
                    iflowContentBatch.getId(),
                    organizationId,
                    agent.getId(),
                    permanentError
                );
            }
        }
    }

    private void handleBatchFailure(
        IflowContentBatch iflowContentBatch,
        JsonNode statusNode,
        String status,
        BatchPersistenceService batchPersistenceService
    ) {
        log.debug(
            "#handleBatchFailure internalBatchId={} openAiBatchId={} status={}",
            iflowContentBatch.getId(),
            iflowContentBatch.getOpenaiBatchId(),
            status
        );

        // asText(null) returns null when the field is missing, and isNotBlank also skips empty
        // values, so an existing error file id is never overwritten with a blank.
        String errorFileId = statusNode.path("error_file_id").asText(null);
        if (StringUtils.isNotBlank(errorFileId)) {
            iflowContentBatch.setOpenaiErrorFileId(errorFileId);
        }

        JsonNode errorsNode = statusNode.get("errors");
        JsonNode firstErrorNode = null;

        // Check if it's an object, not an array
        if (errorsNode != null && errorsNode.isObject()) {
            JsonNode dataNode = errorsNode.get("data");
            if (dataNode != null && dataNode.isArray() && !dataNode.isEmpty()) {
                firstErrorNode = dataNode.get(0);
            }
        }

        String errorCode = null;
        String errorMessage = null;
        if (firstErrorNode != null) {
            // path(...).asText() returns "" for a missing field, so errorCode and errorMessage are
            // null only when no error entry was found.
            errorCode = firstErrorNode.path("code").asText();
            errorMessage = firstErrorNode.path("message").asText();
        }

        // The token-limit case gets its own message and log line and returns early. For example,
        // message "too many" gives "Batch failed: token_limit_exceeded — too many". A blank
        // message leaves just the prefix.
        if ("token_limit_exceeded".equalsIgnoreCase(errorCode)) {
            log.error(
                "#tokenLimitExceeded marking batch entries as failed internalBatchId={} openAiBatchId={} errorMessage={} statusNode={}",
                iflowContentBatch.getId(),
                iflowContentBatch.getOpenaiBatchId(),
                errorMessage,
                statusNode
            );
            String tokenLimitFailureMessage = "Batch failed: token_limit_exceeded";
            if (StringUtils.isNotBlank(errorMessage)) {
                tokenLimitFailureMessage += " — " + errorMessage;
            }
            batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, tokenLimitFailureMessage);
            return;
        }

        // Generic message for other failures. Message "bad input" with status "failed" gives
        // "message=bad input | status=failed". With no message, status "expired" gives "Batch
        // ended with status: expired".
        StringBuilder failureMessageBuilder = new StringBuilder();
        if (StringUtils.isNotBlank(errorMessage)) {
            failureMessageBuilder.append("message=").append(errorMessage);
        }

        if (failureMessageBuilder.isEmpty()) {
            failureMessageBuilder.append("Batch ended with status: ").append(status);
        } else {
            failureMessageBuilder.append(" | status=").append(status);
        }

        String failureMessage = failureMessageBuilder.toString();
        // The message is built after setOpenaiErrorFileId, so the batch object passed here already
        // carries any error file id.
        batchPersistenceService.markBatchAndRecordsAsFailed(iflowContentBatch, failureMessage);
        log.error(
            "#batchFailed internalBatchId={} openAiBatchId={} status={} failureMessage={}",
            iflowContentBatch.getId(),
            iflowContentBatch.getOpenaiBatchId(),
            status,
            failureMessage
        );
    }

    private void handleCompletedBatch(
        IflowContentBatch iflowContentBatch,
        JsonNode statusNode,
        Agent agent,
        String organizationId
    ) {
        // A missing or blank output_file_id throws ApplicationException, which the caller handles
        // according to its retryable flag.
        String outputFileId = statusNode.path("output_file_id").asText();
        if (StringUtils.isBlank(outputFileId)) {
            throw new ApplicationException(String.format(
                "couldn't retrieve output_file_id of %s",
                iflowContentBatch
            ));
        }

        // The client for this organization and batch type is fetched again here. It is used both
        // to download the output and to record the model name in the context.
        OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, iflowContentBatch.getBatchType());
        // The .jsonl output is written to a local file, and only its path travels on to the
        // finalizer.
        Path jsonlFilePath = openAIClient.downloadBatchOutputToFile(outputFileId);

        BatchFinalizeContext batchFinalizeContext = new BatchFinalizeContext(
            iflowContentBatch,
            jsonlFilePath,
            outputFileId,
            openAIClient.getModel(),
            iflowContentBatch.getBatchType(),
            agent.getId(),
            organizationId
        );

        // The context bundles the batch, the downloaded file, the output id, the model, the type
        // and the owner ids. Exceptions from finalization propagate to pollBatchesForAgent, which
        // marks the batch failed.
        iflowContentBatchFinalizer.finalizeBatchOutput(batchFinalizeContext);

        log.debug(
            "#batchCompleted internalBatchId={} organizationId={} agentId={}",
            iflowContentBatch.getId(),
            organizationId,
            agent.getId()
        );
    }

    /**
     * Validates whether any in-progress batch jobs exist on OpenAI for the given agent and batch type.
     * This method directly queries OpenAI API to check the status of batch jobs, rather than relying
     * solely on database status. This ensures we don't start a new batch if one is already running on OpenAI.
     * <p>
     * A batch is considered in-progress if OpenAI reports it
     * with status: "validating", "in_progress", or "finalizing".
     *
     * @param agentId the agent ID
     * @param organizationId the organization ID
     * @param batchType the batch type to check
     * @return true if there are in-progress batches on OpenAI for this agent and batch type, false otherwise
     */
    public boolean hasInProgressBatchesOnOpenAI(String agentId, String organizationId, BatchType batchType) {
        log.debug(
            "#hasInProgressBatchesOnOpenAI agentId={} organizationId={} batchType={}",
            agentId,
            organizationId,
            batchType
        );

        // Only batches of the requested type that the database still lists as active for this
        // agent are checked against OpenAI.
        List<IflowContentBatch> activeBatches = iflowContentBatchDao.findActiveBatchesForAgentByType(agentId, organizationId, batchType);
        return checkActiveBatchesOnOpenAI(activeBatches, organizationId);
    }

    private boolean checkActiveBatchesOnOpenAI(List<IflowContentBatch> activeBatches, String organizationId) {
        // A null or empty list means nothing can be running, so OpenAI is not queried.
        if (CollectionUtils.isEmpty(activeBatches)) {
            return false;
        }

        for (IflowContentBatch activeBatch : activeBatches) {
            try {
                OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, activeBatch.getBatchType());
                JsonNode batchStatus = openAIClient.getBatchJobStatus(activeBatch.getOpenaiBatchId());
                String status = batchStatus.path("status").asText();

                // A missing status arrives as "" and lands in default. "completed" or a terminal
                // status also falls to default, so the loop moves on to the next batch.
                switch (status) {
                    case "validating", "in_progress", "finalizing" -> {
                        return true;
                    }
                    default -> {

                    }
                }
            } catch (Exception exception) {
                // An unreachable batch older than 12 hours is logged and skipped, and the loop
                // continues. A younger unreachable batch returns false at once, leaving any later
                // batches unchecked.
                boolean expired = activeBatch.getCreatedAt() != null
                    && System.currentTimeMillis() - activeBatch.getCreatedAt().getTime() > BATCH_EXPIRY_MILLIS;
                if (expired) {
                    log.warn(
                        "#hasInProgressBatchesOnOpenAI batch {} is older than 12h and unreachable, treating as expired",
                        activeBatch.getOpenaiBatchId(),
                        exception
                    );
                } else {
                    log.warn(
                        "#hasInProgressBatchesOnOpenAI failed to check batch {} on OpenAI, skipping validation",
                        activeBatch.getOpenaiBatchId(),
                        exception
                    );
                    return false;
                }
            }
        }
        // Reached when every batch was in a non-running state or was skipped as expired.
        return false;
    }

    private BatchPersistenceService resolveBatchPersistenceService(BatchType batchType) {
        // The lookup uses the map built in the constructor. A batch type with no registered
        // service, null included, raises IllegalStateException.
        BatchPersistenceService batchPersistenceService = batchPersistenceServices.get(batchType);
        if (batchPersistenceService == null) {
            throw new IllegalStateException(
                "Unsupported batch type: " + batchType
            );
        }
        return batchPersistenceService;
    }
}
