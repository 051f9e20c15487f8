/*
 * Passes only a message to the ApplicationException base; no cause is kept.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A PI object can't be converted to a CPI iFlow.
 */
public class ConversionException extends ApplicationException {

    public ConversionException(String message) {
        super(message);
    }
}
