package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.iflowcontentbatch.IflowDocumentationStatus;
import com.garravan.irt.common.model.iflowdocumentation.FailedDocumentationInfo;
import com.garravan.irt.common.model.iflowdocumentation.IflowDocumentation;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Every method except insert and update takes the agent ID and organization ID besides its key, so
 * a row is visible only to its own agent within its organization.
 */
@Mapper
public interface IflowDocumentationMapper {

    /**
     * Returns null when no documentation matches the tracked object ID for this agent and
     * organization, and MyBatis throws when more than one row does.
     */
    IflowDocumentation findByTrackedObjectId(String id, String agentId, String organizationId);

    /**
     * Matches documentation IDs; findByTrackedObjectIds below matches tracked object IDs instead,
     * with the same agent and organization scope.
     */
    List<IflowDocumentation> findByIds(
        List<String> ids,
        String agentId,
        String organizationId
    );

    List<IflowDocumentation> findByTrackedObjectIds(
        List<String> trackedObjectIds,
        String agentId,
        String organizationId
    );

    /**
     * Single-status variant of findIflowDocumentationsByStatuses; both take the same limit, agent
     * and organization arguments in that order.
     */
    List<IflowDocumentation> findIflowDocumentationsByStatus(IflowDocumentationStatus status, int limit, String agentId, String organizationId);

    List<IflowDocumentation> findIflowDocumentationsByStatuses(List<IflowDocumentationStatus> statuses, int limit, String agentId, String organizationId);


    /**
     * Finds tracked objects that don't have iFlow document.
     *
     * @param limit Maximum number of iflows to return
     * @param agentId The agent identifier
     * @param organizationId The organization ID to scope search
     * @return List of tracked objects without corresponding iFlow documents
     */
    List<TrackedObjectShortInfo> findTrackedObjectsWithoutDocumentation(int limit, String agentId, String organizationId);

    /**
     * Finds failed iFlow documentations for an agent.
     *
     * @param agentId        The agent identifier
     * @param organizationId The organization ID to scope search
     * @return List of failed documentations with tracked object info
     */
    List<FailedDocumentationInfo> findFailedDocumentationInfoPerAgent(
            String agentId,
            String organizationId
    );

    /**
     * Counts iFlow documentations by status for an agent.
     *
     * @param status         The status to count
     * @param agentId        The agent ID to filter by
     * @param organizationId The organization ID to scope count
     * @return Count of documentations with the specified status
     */
    int countByStatusPerAgent(IflowDocumentationStatus status, String agentId, String organizationId);

    /**
     * insert and update return the affected row count; an update returning zero means no row
     * matched the entity's key.
     */
    int insert(IflowDocumentation iflowDocumentation);

    int update(IflowDocumentation iflowDocumentation);

    /**
     * Updates status and error message for documentations associated with a batch.
     *
     * @param batchId        The batch ID
     * @param status         The status to set
     * @param errorMessage   The error message to set
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope update
     */
    void updateStatusAndErrorMessageByBatchId(
            String batchId,
            IflowDocumentationStatus status,
            String errorMessage,
            String agentId,
            String organizationId
    );

    /**
     * Marks iFlow documentation as FAILED for a specific batch and documentation ID.
     *
     * @param id             The documentation ID
     * @param batchId        The batch ID
     * @param errorMessage   The error message to set
     * @param updatedAt      The timestamp to set
     * @param agentId        The agent identifier for ownership/scoping
     * @param organizationId The organization ID to scope update
     */
    void markIflowDocumentationsAsFailedById(
            String id,
            String batchId,
            String errorMessage,
            Date updatedAt,
            String agentId,
            String organizationId
    );

    /**
     * Marks pending documentations as FAILED for a list of IDs in one statement.
     * Returns number of rows affected.
     */
    int markPendingDocumentationsAsFailedByIds(
            List<String> ids,
            String agentId,
            Date updatedAt,
            String errorMessage,
            String organizationId
    );

    /**
     * Completes iFlow document with generated content.
     */
    void completeIflowDocumentationsById(
            String id,
            String documentationContent,
            String contentHash,
            String model,
            Date completedAt,
            String agentId,
            String organizationId
    );

    /**
     * Deletes iFlow Documentations by IDs.
     *
     * @param ids List of documentation IDs to delete
     * @param agentId The agent identifier
     * @param organizationId The organization ID to scope deletion
     */
    void deleteByIds(
            List<String> ids,
            String agentId,
            String organizationId
    );
}
