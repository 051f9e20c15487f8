/*
 * Unchecked exception that carries only a message, so callers need not declare it and no cause is
 * kept.
 */
package com.garravan.irt.exceptions;

/**
 * The global configuration of an agent (system) is missing or not valid.
 */
public class AgentGlobalConfigurationException extends RuntimeException {

    public AgentGlobalConfigurationException(String message) {
        super(message);
    }

}
