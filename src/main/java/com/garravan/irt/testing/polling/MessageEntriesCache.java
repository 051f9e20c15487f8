/*
 * Gives access to the cluster-wide Hazelcast map of polled message entries, exposing only removal
 * by message entry id.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Message entries already handled by polling, by message entry id (the Hazelcast map
 * "messageEntryPollingRequestsMap"). A removed entry is polled again.
 */
@Component
@RequiredArgsConstructor
public class MessageEntriesCache {

    private final HazelcastInstance hazelcastInstance;

    public void remove(String messageEntryId) {
        // Removing an id that is not in the map changes nothing.
        getMap().remove(messageEntryId);
    }

    private IMap<String, MessageEntryPollingRequest> getMap() {
        // The map is looked up by name on every call, so every caller and cluster member works on
        // the same named map.
        return hazelcastInstance.getMap("messageEntryPollingRequestsMap");
    }
}
