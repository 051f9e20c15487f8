/*
 * Removes old iFlow content batches and the remote OpenAI files behind them. It loads the active
 * organization ids, takes each organization's CPI agents that have iFlow documentation enabled,
 * and runs two passes per agent. The first pass takes COMPLETED batches older than one day, and
 * the second takes PARTIAL_COMPLETED and FAILED batches older than 14 days. In each pass,
 * reclaimRemoteFilesAndDelete calls deleteRemoteFiles per batch and deletes a database row only
 * when all three of its remote files reported deletion. A failure inside one organization is
 * logged, and the loop moves on to the next organization.
 */
package com.garravan.irt.ai.application.batch.service;

import com.garravan.irt.ai.infrastructure.openai.OpenAIClient;
import com.garravan.irt.ai.infrastructure.openai.PropertyBasedOpenAIClientProvider;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowContentBatchDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class IflowContentBatchCleanupService {

    private final IflowContentBatchDao iflowContentBatchDao;
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    /**
     * Supplies an OpenAI client per organization and batch type, so each batch's files are deleted
     * through the client matching its own type.
     */
    private final PropertyBasedOpenAIClientProvider openAIClientProvider;

    /**
     * Deletes batches in two passes:
     * <ol>
     *   <li><b>COMPLETED</b> batches older than 1 day</li>
     *   <li><b>PARTIAL_COMPLETED</b> and <b>FAILED</b> batches older than 14 days</li>
     * </ol>
     * Both passes run per (organizationId, agentId) pair.
     */
    public void deleteCompletedBatchesOlderThanOneDay() {
        // Both cutoffs are computed once per run, so every organization and agent is judged
        // against the same instants; for example, a run at noon treats COMPLETED batches last
        // touched before noon of the previous day as expired.
        Instant completedDeletionThresholdInstant = Instant.now().minus(1, ChronoUnit.DAYS);
        Date completedDeletionThresholdDate = Date.from(completedDeletionThresholdInstant);

        // A longer window for unsuccessful batches; a run at noon removes PARTIAL_COMPLETED or
        // FAILED batches older than noon fourteen days earlier.
        Instant staleBatchDeletionThresholdInstant = Instant.now().minus(14, ChronoUnit.DAYS);
        Date staleBatchDeletionThresholdDate = Date.from(staleBatchDeletionThresholdInstant);

        log.debug(
            "Starting cleanup of COMPLETED batches older than {} and PARTIAL_COMPLETED/FAILED batches older than {}",
            completedDeletionThresholdDate,
            staleBatchDeletionThresholdDate
        );

        // Only active organizations are visited, so batches of other organizations are never
        // cleaned here.
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            // The try wraps one whole organization: an exception while searching agents or
            // deleting batches skips that organization's remaining agents but leaves other
            // organizations unaffected.
            try {
                log.debug("#deleteCompletedBatchesOlderThanOneDay organizationId={}", organizationId);

                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                // Restricting to the CPI platform limits the search to agents of that platform.
                agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));

                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);
                for (Agent agent : agents) {
                    // Agents with iFlow documentation disabled are skipped entirely, so their
                    // batches stay in place whatever their age.
                    if (!agent.getDeserializedAdditionalData().isEnableIFlowDocumentation()) {
                        continue;
                    }
                    String agentId = agent.getId();

                    // Pass 1: delete COMPLETED batches older than 1 day
                    List<IflowContentBatch> completedBatches = iflowContentBatchDao.findCompletedBatchesOlderThan(
                        completedDeletionThresholdDate,
                        IflowContentBatchStatus.COMPLETED,
                        agentId,
                        organizationId
                    );
                    // The logged count comes from the DAO delete, not the size of the fetched
                    // list, so batches whose remote files could not be removed are excluded.
                    int deletedCompletedRows = reclaimRemoteFilesAndDelete(completedBatches, agentId, organizationId);
                    if (deletedCompletedRows > 0) {
                        log.info(
                            "Deleted {} COMPLETED batches older than {} for organizationId={}, agentId={}",
                            deletedCompletedRows,
                            completedDeletionThresholdDate,
                            organizationId,
                            agentId
                        );
                    }

                    // Pass 2: delete PARTIAL_COMPLETED and FAILED batches older than 14 days
                    List<IflowContentBatch> staleBatches = iflowContentBatchDao.findBatchesOlderThanByStatuses(
                        staleBatchDeletionThresholdDate,
                        Arrays.asList(IflowContentBatchStatus.PARTIAL_COMPLETED, IflowContentBatchStatus.FAILED),
                        agentId,
                        organizationId
                    );
                    // Runs even when pass one deleted nothing, since the two passes select
                    // disjoint statuses.
                    int deletedStaleRows = reclaimRemoteFilesAndDelete(staleBatches, agentId, organizationId);
                    if (deletedStaleRows > 0) {
                        log.info(
                            "Deleted {} stale batches (PARTIAL_COMPLETED/FAILED) older than {} for organizationId={}, agentId={}",
                            deletedStaleRows,
                            staleBatchDeletionThresholdDate,
                            organizationId,
                            agentId
                        );
                    }
                }
            } catch (Exception exception) {
                log.error(
                    "Failed to cleanup batches for organizationId={}: {}",
                    organizationId,
                    exception.getMessage(),
                    exception
                );
            }
        }
    }

    /**
     * Returns the number of rows the DAO reports deleted. An empty input returns 0 without
     * touching OpenAI or the DAO. Only batches whose remote files were all deleted are passed to
     * deleteByIds; the rest stay in the table, so a later run's query can find them again.
     * Example: three batches where one error-file deletion fails leads to deleteByIds with two
     * ids.
     */
    private int reclaimRemoteFilesAndDelete(List<IflowContentBatch> batches, String agentId, String organizationId) {
        if (batches.isEmpty()) {
            return 0;
        }
        List<String> reclaimedBatchIds = new ArrayList<>();
        for (IflowContentBatch batch : batches) {
            if (deleteRemoteFiles(batch, organizationId)) {
                reclaimedBatchIds.add(batch.getId());
            }
        }
        // Skips the DAO call when no batch qualified, returning 0 as the empty-input case does.
        if (reclaimedBatchIds.isEmpty()) {
            return 0;
        }
        return iflowContentBatchDao.deleteByIds(reclaimedBatchIds, agentId, organizationId);
    }

    /**
     * Reports true only when the input, output and error file deletions all return true. Each
     * deleteFile call runs before the results are combined, so a failed input deletion does not
     * stop the output and error deletions. Any exception, including one from obtaining the client,
     * yields false so the batch row is kept.
     */
    private boolean deleteRemoteFiles(IflowContentBatch batch, String organizationId) {
        try {
            OpenAIClient openAIClient = openAIClientProvider.getClient(organizationId, batch.getBatchType());
            boolean inputDeleted = openAIClient.deleteFile(batch.getOpenaiInputFileId());
            boolean outputDeleted = openAIClient.deleteFile(batch.getOpenaiOutputFileId());
            boolean errorFileDeleted = openAIClient.deleteFile(batch.getOpenaiErrorFileId());
            return inputDeleted && outputDeleted && errorFileDeleted;
        } catch (Exception exception) {
            log.warn(
                "#deleteRemoteFiles failed for batchId={} organizationId={}: {}",
                batch.getId(),
                organizationId,
                exception.getMessage()
            );
            // The warning logs only the message, not the stack trace, and the exception is not
            // rethrown, so the caller simply keeps this batch.
            return false;
        }
    }
}
