/*
 * Enumerates the polling request states and offers a check that treats the two skip states alike.
 */
package com.garravan.irt.testing.polling.model;

/**
 * Life cycle of a polling request (global, agent, integration object, recording request or test
 * run level).
 */
public enum WsPollingStatus {
    INITIAL,
    IN_PROGRESS,
    NEED_TO_CANCEL,
    CANCELED,
    COMPLETED,
    FAILED,
    SKIPPED,
    SKIPPED_AS_DUPLICATE;

    public static boolean isSkippedOrSkippedAsDuplicate(WsPollingStatus status) {
        // A null status or any other state gives false.
        return status == SKIPPED || status == SKIPPED_AS_DUPLICATE;
    }
}
