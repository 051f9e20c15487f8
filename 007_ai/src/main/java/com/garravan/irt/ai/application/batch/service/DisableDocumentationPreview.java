/*
 * Counts of the work that disabling iFlow documentation would cancel. total() adds all five counts
 * together.
 */
package com.garravan.irt.ai.application.batch.service;

public record DisableDocumentationPreview(
        int pendingCount,
        int inBatchCount,
        int activeBatchesCount,
        int embeddingPendingCount,
        int embeddingInBatchCount
) {

    public int total() {
        return pendingCount + inBatchCount + activeBatchesCount + embeddingPendingCount + embeddingInBatchCount;
    }
}
