/*
 * Unchecked exception for failures of PI/PO API calls or their replies, so callers need not
 * declare it; the three constructors keep a message, a cause or both.
 */
package com.garravan.irt.pro.exception;

/**
 * Failure of a call to a PI/PO API (HTTP servlet, SOAP service or EJB), or of parsing its reply.
 */
public class ProApiException extends RuntimeException {

    public ProApiException(String message) {
        super(message);
    }

    public ProApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProApiException(Throwable cause) {
        super(cause);
    }
}
