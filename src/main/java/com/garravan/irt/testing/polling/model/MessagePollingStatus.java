/*
 * Lists the message polling outcomes; only NOT_LOADED and FAILED count as missing in
 * MessagePollingResult's check.
 */
package com.garravan.irt.testing.polling.model;

/**
 * Outcome of downloading and storing one message payload during polling.
 */
public enum MessagePollingStatus {
    SUCCESSFUL,
    MESSAGE_ALREADY_EXISTS,
    NOT_LOADED,
    FAILED
}
