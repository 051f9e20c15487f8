/*
 * A licence exception that also holds the pending upload request, with the underlying connection
 * failure as its cause.
 */
package com.garravan.irt.common.exception;

import lombok.Getter;

/**
 * Thrown when the licence server cannot be reached. The request that was to be sent is kept so
 * the client can upload it manually.
 */
@Getter
public class LicenseServerConnectionException extends LicenseException {

    /**
     * Transient, so a serialized copy of the exception has this field as null; the request object
     * need not be Serializable.
     */
    private final transient Object uploadLicenseRequestDto;

    public LicenseServerConnectionException(String message, Object uploadLicenseRequestDto, Throwable cause) {
        super(message, cause);
        this.uploadLicenseRequestDto = uploadLicenseRequestDto;
    }

}
