/*
 * Unchecked wrapper for a failure while reading data, keeping the original cause.
 */
package com.garravan.irt.common.model.exception;

public class DataDeserializationException extends RuntimeException {

    public DataDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
