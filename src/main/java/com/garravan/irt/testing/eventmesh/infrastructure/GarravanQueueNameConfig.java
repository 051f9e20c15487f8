/*
 * Builds the per-agent queue names from a configurable prefix. With the default prefix, agent "42"
 * gets "garravan/irt/recording/42" and "garravan/irt/testing/42". The agent id is inserted as it
 * is.
 */
package com.garravan.irt.testing.eventmesh.infrastructure;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Names of the queues Garravan creates in an agent's Event Mesh. One recording queue and one
 * testing queue per agent.
 */
@Component
public class GarravanQueueNameConfig {

    private final String queueNamePrefix;

    public GarravanQueueNameConfig(@Value("${irt.event-mesh.queue-name-prefix:garravan/irt}") String queueNamePrefix) {
        this.queueNamePrefix = queueNamePrefix;
    }

    public String createGarravanQueueNameForRecording(String agentId) {
        return String.format("%s/recording/%s", queueNamePrefix, agentId);
    }

    public String createGarravanQueueNameForTesting(String agentId) {
        return String.format("%s/testing/%s", queueNamePrefix, agentId);
    }
}
