/*
 * Checked exception, so callers must declare or catch it; each constructor passes its arguments
 * unchanged to the matching Exception constructor.
 */
package com.garravan.irt.common.exception;

public class SwcMappingNotFoundException extends Exception {

    public SwcMappingNotFoundException() {
        super();
    }

    public SwcMappingNotFoundException(String message) {
        super(message);
    }

    public SwcMappingNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public SwcMappingNotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets a caller turn off suppressed-exception recording and stack trace capture.
     */
    public SwcMappingNotFoundException(
        String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace
    ) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
