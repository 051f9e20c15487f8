/*
 * Application exception raised when the helper flow that relays HTTP requests to a ProcessDirect
 * inbound channel is missing; like its JMS counterpart it adds no state, and each constructor
 * forwards its arguments to ApplicationException.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class IrtHttpToProcessDirectIFlowException extends ApplicationException {

    /**
     * Default text describing the ProcessDirect relay and the deployment step, ending with a
     * pointer to further reading; no constructor uses it by itself, so callers supply it as the
     * message.
     */
    public static final String DEFAULT_ERROR_MESSAGE = "'Contoso HTTP to ProcessDirect' IFlow is not deployed.\n" +
        "If the testing IFlow uses a ProcessDirect inbound channel, the message will be sent via the 'Contoso HTTP to ProcessDirect' IFlow.\n" +
        "To enable this functionality:\n" +
        "    1. Download the 'Connector for Contoso DevOps Tool' package.\n" +
        "    2. Deploy the 'Contoso HTTP to ProcessDirect' IFlow.\n" +
        "See https://help.contoso.example/portal/en/kb/articles/test-process-direct-messages for more details.";

    public IrtHttpToProcessDirectIFlowException() {
    }

    public IrtHttpToProcessDirectIFlowException(String message) {
        super(message);
    }

    public IrtHttpToProcessDirectIFlowException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public IrtHttpToProcessDirectIFlowException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public IrtHttpToProcessDirectIFlowException(Throwable cause) {
        super(cause);
    }

    public IrtHttpToProcessDirectIFlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
