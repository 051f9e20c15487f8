/*
 * Application exception for a duplicated order number; the message and any additional-data object
 * go straight to the base class.
 */
package com.garravan.irt.testing.testcase.creation.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class DuplicatedOrderNumberException extends ApplicationException {

    public DuplicatedOrderNumberException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
