/*
 * Application exception for when the helper flow that relays HTTP requests to a JMS inbound
 * channel is unavailable; constructors only forward to ApplicationException.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class IrtHttpToJmsIFlowException extends ApplicationException {

    /**
     * Ready-made user message explaining the JMS relay route and listing the setup steps; no
     * constructor applies it by itself, so callers must pass it explicitly as the message.
     */
    public static final String DEFAULT_ERROR_MESSAGE = "'Contoso HTTP to JMS' IFlow is not deployed.\n" +
        "If the testing IFlow uses a JMS inbound channel, the message will be sent via the 'Contoso HTTP to JMS' IFlow.\n" +
        "To enable this functionality:\n" +
        "    1. Download the 'Connector for Contoso DevOps Tool' package.\n" +
        "    2. Deploy the 'Contoso HTTP to JMS' IFlow.\n" +
        "    3. Synchronize it in the Contoso tool.\n";

    public IrtHttpToJmsIFlowException() {
    }

    public IrtHttpToJmsIFlowException(String message) {
        super(message);
    }

    public IrtHttpToJmsIFlowException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public IrtHttpToJmsIFlowException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public IrtHttpToJmsIFlowException(Throwable cause) {
        super(cause);
    }

    public IrtHttpToJmsIFlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
