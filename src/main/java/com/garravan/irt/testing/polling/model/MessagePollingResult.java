/*
 * Serializable holder for one message's polling outcome, with a static check that scans a list of
 * such results for any entries that were not stored.
 */
package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of polling one message: its status, the id of the stored message or testing result and
 * an error text when it failed.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MessagePollingResult implements Serializable {

    private String messageId;
    private MessagePollingStatus status;
    private String irtInsertedEntityId;
    private String errorMessage;

    /**
     * True when at least one result was not stored (not loaded or failed).
     */
    public static boolean checkIfMessagePollingRequestsHaveNotLoadedMessages(List<MessagePollingResult> messagePollingResults) {
        // A null list returns false; an empty list also gives false, because anyMatch finds
        // nothing.
        if (messagePollingResults == null) {
            return false;
        }
        // SUCCESSFUL and MESSAGE_ALREADY_EXISTS both count as loaded. For example, statuses
        // [SUCCESSFUL, FAILED] give true.
        return messagePollingResults.stream()
            .anyMatch(result -> result.getStatus() == MessagePollingStatus.NOT_LOADED || result.getStatus() == MessagePollingStatus.FAILED);
    }
}
