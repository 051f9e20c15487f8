/*
 * Per-object outcome held in an ObjectTransportContext.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

/**
 * Outcome of one object in a transport process.
 */
public enum TransportProcessStatus {
    /**
     * Default status of every new ObjectTransportContext.
     */
    IN_PROGRESS,
    IMPORTED_SUCCESSFULLY,
    OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM,
    OBJECT_DELETED_FROM_THE_TARGET_SYSTEM,
    HANDLED_BY_ANOTHER_TRANSPORT,
    REVERTED,
    SKIPPED,
    FAILED
}
