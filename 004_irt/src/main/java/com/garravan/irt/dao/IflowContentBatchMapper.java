package com.garravan.irt.dao;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatchStatus;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Data access layer for iFlow Content Batch operations.
 */
@Mapper
public interface IflowContentBatchMapper {

    /**
     * Finds active batches for an agent.
     *
     * @param agentId The agent UUID
     * @param organizationId The organization ID
     * @return List of active batches
     */
    List<IflowContentBatch> findActiveBatchesForAgent(
            String agentId,
            String organizationId
    );

    /**
     * Finds active batches for an agent filtered by batch type.
     *
     * @param agentId       The agent UUID
     * @param organizationId The organization ID
     * @param batchType     The batch type to filter by
     * @return List of active batches matching the specified type
     */
    List<IflowContentBatch> findActiveBatchesForAgentByType(
            String agentId,
            String organizationId,
            BatchType batchType
    );

    /**
     * Inserts a new batch.
     *
     * @param iflowContentBatch The batch to insert
     */
    void insert(IflowContentBatch iflowContentBatch);

    /**
     * Updates a batch.
     *
     * @param iflowContentBatch The batch to update
     */
    void update(IflowContentBatch iflowContentBatch);

    /**
     * Finds completed batches older than specified date (for cleanup).
     *
     * @param date            The cutoff date for batch completion time
     * @param status          The batch status to filter by
     * @param agentId         The agent identifier
     * @param organizationId  The organization ID to scope batches
     * @return List of old completed batches
     */
    List<IflowContentBatch> findCompletedBatchesOlderThan(
            Date date,
            IflowContentBatchStatus status,
            String agentId,
            String organizationId
    );

    /**
     * Finds batches older than specified date by status list (for cleanup).
     *
     * @param date            The cutoff date for batch completion time
     * @param statuses        The batch statuses to filter by
     * @param agentId         The agent identifier
     * @param organizationId  The organization ID to scope batches
     * @return List of old batches matching the statuses
     */
    List<IflowContentBatch> findBatchesOlderThanByStatuses(
            Date date,
            List<IflowContentBatchStatus> statuses,
            String agentId,
            String organizationId
    );

    /**
     * Deletes iFlow Content Batches by IDs (for cleanup).
     *
     * @param ids             List of batch IDs to delete
     * @param agentId         The agent identifier
     * @param organizationId  The organization ID to scope deletion
     * @return Number of deleted rows
     */
    int deleteByIds(List<String> ids, String agentId, String organizationId);

}
