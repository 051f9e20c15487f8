/*
 * Keeps integration object polling requests in memory by their id. Pollers and readers share the
 * same live objects: put stores a request, get returns it by id, and findByIntegrationObjectId
 * scans for all requests of one integration object.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * In-memory store of the integration object polling requests, by their id. Pollers change the
 * stored objects in place, so readers see progress at once.
 */
@Component
public class IntegrationObjectPollingCache {

    /**
     * ConcurrentHashMap lets several threads put and read at once. Nothing in this class removes
     * entries.
     */
    private final Map<String, IntegrationObjectPollingRequest> integrationObjectPollingRequests = new ConcurrentHashMap<>();

    public IntegrationObjectPollingRequest get(String integrationObjectPollingRequestId) {
        return integrationObjectPollingRequests.get(integrationObjectPollingRequestId);
    }

    public void put(IntegrationObjectPollingRequest integrationObjectPollingRequest) {
        // A request whose id is already present replaces the stored one.
        integrationObjectPollingRequests.put(integrationObjectPollingRequest.getIntegrationObjectPollingRequestId(), integrationObjectPollingRequest);
    }


    public List<IntegrationObjectPollingRequest> findByIntegrationObjectId(String integrationObjectId) {
        // Scans every stored request; requests without an integration object never match. The list
        // is an unmodifiable snapshot of the matches, while its elements are the live shared
        // objects.
        return integrationObjectPollingRequests.values().stream()
            .filter(request -> request.getIntegrationObject() != null && integrationObjectId.equals(request.getIntegrationObject().getId()))
            .toList();
    }
}
