/*
 * Builds JCo client properties from each agent's stored connection data and keeps them in a
 * concurrent map, so they can be replaced and read from different threads. changeProperties must
 * run for an agent before its destination can be read; until then getDestinationProperties returns
 * null.
 */
package com.garravan.irt.pro.integration.jco;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the JCo client properties of each PI agent's ABAP stack in memory, keyed by the agent's
 * system id as destination name. The system number follows the standard layout of the Java
 * stack's HTTP port (5NN00 gives NN); the logon user is the agent's user.
 */
public class InMemoryDestinationDataProvider {

    /**
     * Keyed by system id, so a later change for the same system id overwrites the earlier entry; a
     * null system id makes put throw, because ConcurrentHashMap accepts no null keys.
     */
    private final Map<String, Properties> destinationProperties = new ConcurrentHashMap<>();

    /**
     * Replaces the properties of the agent's destination with ones built from its current
     * connection data.
     */
    public void changeProperties(Agent agent) {
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        // A port that is not a decimal number throws NumberFormatException here and leaves the
        // stored properties unchanged.
        int httpPort = Integer.parseInt(connectionProperties.getPort());

        Properties properties = new Properties();
        properties.setProperty("jco.client.ashost", connectionProperties.getHost());
        // Drops the last two digits and keeps the next two: port 50000 gives 500 % 100 = 0,
        // written as 00, and port 51200 gives 512 % 100 = 12.
        properties.setProperty("jco.client.sysnr", String.format("%02d", (httpPort / 100) % 100));
        properties.setProperty("jco.client.user", connectionProperties.getUsername());
        properties.setProperty("jco.client.passwd", connectionProperties.getPassword());
        properties.setProperty("jco.client.lang", "EN");
        destinationProperties.put(agent.getSystemId(), properties);
    }

    /**
     * Returns a copy of the destination's properties, or null for an unknown destination.
     */
    public Properties getDestinationProperties(String destinationName) {
        Properties properties = destinationProperties.get(destinationName);
        if (properties == null) {
            return null;
        }
        // Returning a copy keeps callers from changing the stored properties.
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
