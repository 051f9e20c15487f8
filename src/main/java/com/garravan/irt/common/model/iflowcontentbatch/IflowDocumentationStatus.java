/*
 * States of one documentation row: waiting, placed in a batch, completed or failed.
 */
package com.garravan.irt.common.model.iflowcontentbatch;

public enum IflowDocumentationStatus {
    PENDING,
    IN_BATCH,
    COMPLETED,
    FAILED
}
