/*
 * An ApplicationException built from a message only, so possibleSolution and additionalData stay
 * null and retryable stays false.
 */
package com.garravan.irt.common.exception;

/**
 * A requested object does not exist (answered with 404 by the REST layer).
 */
public class ObjectNotFoundException extends ApplicationException {

    public ObjectNotFoundException(String message) {
        super(message);
    }

}
