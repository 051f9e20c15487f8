/*
 * Narrows ProApiException to remote EJB failures, and always carries both a message and the
 * underlying cause.
 */
package com.garravan.irt.pro.exception;

/**
 * Failure of a remote EJB call to a PI/PO registry (lookup, session or bean method).
 */
public class RemoteEjbAccessException extends ProApiException {

    public RemoteEjbAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
