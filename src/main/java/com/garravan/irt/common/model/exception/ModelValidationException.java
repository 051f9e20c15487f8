/*
 * Unchecked exception carrying only a message, for model values that fail validation.
 */
package com.garravan.irt.common.model.exception;

public class ModelValidationException extends RuntimeException {

    public ModelValidationException(String message) {
        super(message);
    }
}
