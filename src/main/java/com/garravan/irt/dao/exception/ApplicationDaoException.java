/*
 * Unchecked exception, so data access code can throw it without declaring it; the two-argument
 * form keeps the underlying cause.
 */
package com.garravan.irt.dao.exception;

/**
 * A data access or data loading step failed; the message says what could not be read or written.
 */
public class ApplicationDaoException extends RuntimeException {

    public ApplicationDaoException(String message) {
        super(message);
    }

    public ApplicationDaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
