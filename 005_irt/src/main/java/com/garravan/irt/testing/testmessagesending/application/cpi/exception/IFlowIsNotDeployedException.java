/*
 * Application exception signalling that an integration flow is not deployed; each constructor only
 * forwards its arguments (message, possible solution, additional data or cause) to
 * ApplicationException, adding no state of its own.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class IFlowIsNotDeployedException extends ApplicationException {

    public IFlowIsNotDeployedException() {
    }

    public IFlowIsNotDeployedException(String message) {
        super(message);
    }

    public IFlowIsNotDeployedException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public IFlowIsNotDeployedException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public IFlowIsNotDeployedException(Throwable cause) {
        super(cause);
    }

    public IFlowIsNotDeployedException(String message, Throwable cause) {
        super(message, cause);
    }
}
