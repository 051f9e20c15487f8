/*
 * Application exception for a failure to register a polling process; each constructor only passes
 * its arguments to ApplicationException.
 */
package com.garravan.irt.testing.polling.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class PollingProcessRegistrationException extends ApplicationException {

    public PollingProcessRegistrationException() {
    }

    public PollingProcessRegistrationException(String message) {
        super(message);
    }

    /**
     * Extra data is passed to the parent as an Object, next to the message.
     */
    public PollingProcessRegistrationException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
