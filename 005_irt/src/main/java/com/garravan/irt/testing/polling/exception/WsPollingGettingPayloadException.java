/*
 * Application exception for failures while fetching payloads during polling; every constructor
 * forwards its arguments unchanged to ApplicationException.
 */
package com.garravan.irt.testing.polling.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class WsPollingGettingPayloadException extends ApplicationException {

    public WsPollingGettingPayloadException() {
    }

    public WsPollingGettingPayloadException(String message) {
        super(message);
    }

    /**
     * A second argument whose static type is String selects this overload, not the Object one. The
     * text is therefore passed on as a possible solution rather than as additional data.
     */
    public WsPollingGettingPayloadException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public WsPollingGettingPayloadException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public WsPollingGettingPayloadException(Throwable cause) {
        super(cause);
    }

    public WsPollingGettingPayloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
