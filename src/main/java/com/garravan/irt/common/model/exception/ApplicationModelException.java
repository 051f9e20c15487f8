/*
 * Unchecked exception for model-level errors, with or without a cause, so callers need not declare
 * it.
 */
package com.garravan.irt.common.model.exception;

public class ApplicationModelException extends RuntimeException {

    public ApplicationModelException(String message) {
        super(message);
    }

    public ApplicationModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
