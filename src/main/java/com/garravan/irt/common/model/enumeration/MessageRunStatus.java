package com.garravan.irt.common.model.enumeration;

/**
 * Tracks whether a test message was sent and whether it failed.
 */
public enum MessageRunStatus {
    NOT_SENT,
    SENT,
    SENT_WITH_ERROR,
    MESSAGE_FAILED
}
