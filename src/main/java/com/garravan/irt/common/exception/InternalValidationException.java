/*
 * Unchecked and not derived from ApplicationException, so handlers that catch only that type do
 * not catch this one.
 */
package com.garravan.irt.common.exception;

/**
 * A validation inside a process failed; the message explains what is wrong.
 */
public class InternalValidationException extends RuntimeException {

    public InternalValidationException(String message) {
        super(message);
    }

}
