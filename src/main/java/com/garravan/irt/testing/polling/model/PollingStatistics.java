/*
 * Keeps two enum-keyed tallies, one per message status and one per message entry status; both
 * start empty, so a status never seen has no key rather than a zero.
 */
package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Counters of message results and message entry statuses collected while polling one entity.
 */
@Getter
@ToString
public class PollingStatistics implements Serializable {

    /**
     * EnumMap iterates in enum declaration order, so toString prints the counters in a stable
     * order.
     */
    private final Map<MessagePollingStatus, Integer> messagePollingStatusCounters = new EnumMap<>(MessagePollingStatus.class);

    private final Map<MessageEntryPollingRequestStatus, Integer> messageEntryPollingRequestStatusCounters =
        new EnumMap<>(MessageEntryPollingRequestStatus.class);

    /**
     * A null status is not counted.
     */
    public void updateCounterByMessagePollingStatus(MessagePollingStatus messagePollingStatus) {
        if (messagePollingStatus != null) {
            // merge puts 1 for a new key and otherwise adds 1. For example, two FAILED updates
            // leave FAILED mapped to 2.
            messagePollingStatusCounters.merge(messagePollingStatus, 1, Integer::sum);
        }
    }

    public void updateCounterByMessageEntryPollingRequestStatus(MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        if (messageEntryPollingRequestStatus != null) {
            messageEntryPollingRequestStatusCounters.merge(messageEntryPollingRequestStatus, 1, Integer::sum);
        }
    }
}
