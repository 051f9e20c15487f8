/*
 * Outcomes of an OpenAI batch: still running, fully or partly completed, or failed.
 */
package com.garravan.irt.common.model.iflowcontentbatch;

public enum IflowContentBatchStatus {
    IN_PROGRESS,
    COMPLETED,
    PARTIAL_COMPLETED,
    FAILED
}
