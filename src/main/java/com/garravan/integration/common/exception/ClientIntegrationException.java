/*
 * Unchecked, so callers need not declare it. IntegrationRestClient throws it for unreadable or
 * unwritable JSON and for unusable OAuth settings or token answers, while HTTP errors stay Spring
 * exceptions.
 */
package com.garravan.integration.common.exception;

/**
 * A remote call of an integration client failed, or its answer could not be read.
 */
public class ClientIntegrationException extends RuntimeException {

    public ClientIntegrationException(String message) {
        super(message);
    }

    public ClientIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
