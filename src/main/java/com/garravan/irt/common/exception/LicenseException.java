/*
 * Unchecked base of the licence failures and separate from ApplicationException; subclasses add
 * the data the client needs to react.
 */
package com.garravan.irt.common.exception;

/**
 * Thrown when a licence check fails (expired licence, limit exceeded, feature not licensed).
 */
public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

}
