/*
 * Tracks, for one request id and organization, a message count per test run and the set of test
 * run ids to poll. Both use concurrent collections, so threads can update them without extra
 * locking.
 */
package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@RequiredArgsConstructor
@Getter
@Setter
@ToString
public class AutomaticMessagePollingRequest implements Serializable {

    private final String requestId;
    private final String organizationId;

    private Map<String, Integer> testRunIdToMessagesCountMap = new ConcurrentHashMap<>();

    /**
     * The key set view of a ConcurrentHashMap, which, like the map above, rejects null elements.
     */
    private Set<String> testRunIdsForPolling = ConcurrentHashMap.newKeySet();
}
