/*
 * Application exception for polling HTTP failures, with no state of its own; each constructor
 * passes its arguments straight to ApplicationException.
 */
package com.garravan.irt.pro.integration.client;

import com.garravan.irt.common.exception.ApplicationException;

public class PollingHttpClientException extends ApplicationException {

    public PollingHttpClientException() {
        super();
    }

    public PollingHttpClientException(String message) {
        super(message);
    }

    public PollingHttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
