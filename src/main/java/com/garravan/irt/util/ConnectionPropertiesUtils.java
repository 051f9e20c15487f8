/*
 * Maps an Agent's protocol, host, port and user name onto a ConnectionProperties builder, and
 * decrypts the stored password with GarravanCipher on the way.
 */
package com.garravan.irt.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the connection properties (address and basic credentials) of an agent's system.
 */
public final class ConnectionPropertiesUtils {

    private ConnectionPropertiesUtils() {
    }

    /**
     * @return protocol, host, port, user and the decrypted password of the agent
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        // Null and empty passwords are passed through as they are, so no cipher is created for
        // them. Any other value must have been encrypted with the configured key, otherwise
        // GarravanCipher throws IllegalStateException.
        String password = agent.getPassword();
        return ConnectionProperties.builder()
            .protocol(agent.getProtocol() != null ? agent.getProtocol().toString() : null)
            .host(agent.getHost())
            .port(String.valueOf(agent.getPort()))
            .username(agent.getUsername())
            .password(StringUtils.isEmpty(password) ? password : GarravanCipher.create().decrypt(password))
            .build();
    }
}
