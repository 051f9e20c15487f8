/*
 * Application exception type, with or without a message, that callers can throw and catch apart
 * from other application exceptions.
 */
package com.garravan.irt.testing.testcase.report;

import com.garravan.irt.common.exception.ApplicationException;

public class CompareResultIsNotAvailableYetException extends ApplicationException {

    public CompareResultIsNotAvailableYetException() {
    }

    public CompareResultIsNotAvailableYetException(String message) {
        super(message);
    }
}
