/*
 * Declares the three ways a content batch can be closed in persistence: failed, completed, or
 * partially completed with some records failed. Each implementation handles one batch type, which
 * it reports through getSupportedBatchType.
 */
package com.garravan.irt.ai.application.batch;

import com.garravan.irt.common.model.iflowcontentbatch.BatchType;
import com.garravan.irt.common.model.iflowcontentbatch.IflowContentBatch;

import java.util.Map;

public interface BatchPersistenceService {

    /**
     * Takes only a message and no file ids or record maps, so it suits batches that are stopped
     * before any output is examined.
     */
    void markBatchAndRecordsAsFailed(IflowContentBatch batch,
                                     String exceptionMsg);

    void markBatchAndRecordsAsCompleted(IflowContentBatch batch,
                                        String outputFileId,
                                        Map<String, String> successfulIds,
                                        String model,
                                        String agentId,
                                        String organizationId);

    /**
     * Takes both an output and an error file id, plus separate maps for the records that succeeded
     * and the records that failed.
     */
    void markBatchAsPartiallyCompletedAndRecordsAsFailed(IflowContentBatch batch,
                                                         String outputFileId,
                                                         String errorFileId,
                                                         Map<String, String> successfulIds,
                                                         Map<String, String> failedIds,
                                                         String model,
                                                         String agentId,
                                                         String organizationId);

    /**
     * This is the key under which IflowContentBatchCancellationPersistenceService indexes
     * implementations, so two implementations reporting the same type make its constructor's toMap
     * throw IllegalStateException.
     */
    BatchType getSupportedBatchType();
}
