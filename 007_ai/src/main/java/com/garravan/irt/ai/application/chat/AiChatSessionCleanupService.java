/*
 * Deletes AI chat sessions that have not been updated for seven days, one organization at a time.
 * For each active organization id, it asks the session DAO for up to 1000 session ids updated
 * before the cutoff. It then deletes exactly those ids, scoped to the same organization. A failure
 * for one organization is logged and the loop goes on to the next, so one bad organization does
 * not stop the run.
 */
package com.garravan.irt.ai.application.chat;

import com.garravan.irt.dao.daowrapper.AiChatSessionDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AiChatSessionCleanupService {

    private final AiChatSessionDao aiChatSessionDao;
    private final OrganizationDao organizationDao;

    private static final int INACTIVITY_RETENTION_DAYS = 7;

    /**
     * Caps the ids selected per organization in one call; if an organization has more stale
     * sessions than this, the rest stay until a later run.
     */
    private static final int MAX_SESSIONS_DELETED_PER_RUN = 1000;

    public void deleteSessionsOlderThanRetentionPeriod() {
        // The cutoff is computed once per call, so every organization in the run is judged against
        // the same instant, seven days before the run started.
        Instant thresholdInstant = Instant.now().minus(INACTIVITY_RETENTION_DAYS, ChronoUnit.DAYS);
        Date threshold = Date.from(thresholdInstant);

        log.debug("Starting cleanup of AI chat sessions inactive since {}", threshold);

        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            try {
                // Selection and deletion both take the organization id, so a deletion only touches
                // ids that this organization's query returned.
                List<String> sessionIdsToDelete = aiChatSessionDao.selectIdsUpdatedBefore(threshold, organizationId, MAX_SESSIONS_DELETED_PER_RUN);

                if (sessionIdsToDelete.isEmpty()) {
                    log.debug("No AI chat sessions to clean up for organizationId={}", organizationId);
                    continue;
                }

                log.info("Deleting {} AI chat sessions inactive since {} for organizationId={}", sessionIdsToDelete.size(), threshold, organizationId);
                log.debug("AI chat session ids to delete for organizationId={}: {}", organizationId, sessionIdsToDelete);
                aiChatSessionDao.deleteByIds(sessionIdsToDelete, organizationId);
            } catch (Exception exception) {
                log.error("Failed to cleanup AI chat sessions for organizationId={}: {}", organizationId, exception.getMessage(), exception);
            }
        }
    }
}
