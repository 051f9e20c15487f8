/*
 * Unchecked wrapper for a failure while writing data; MappingConfiguration throws it when JSON
 * writing fails.
 */
package com.garravan.irt.common.model.exception;

public class DataSerializationException extends RuntimeException {

    public DataSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
