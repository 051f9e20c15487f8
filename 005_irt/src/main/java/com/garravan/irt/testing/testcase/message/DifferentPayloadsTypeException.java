/*
 * Unchecked exception, with an optional detail message, that callers may throw without declaring
 * it.
 */
package com.garravan.irt.testing.testcase.message;

public class DifferentPayloadsTypeException extends RuntimeException {

    public DifferentPayloadsTypeException() {
    }

    public DifferentPayloadsTypeException(String message) {
        super(message);
    }
}
