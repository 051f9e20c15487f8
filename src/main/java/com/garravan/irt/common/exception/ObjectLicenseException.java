/*
 * A licence exception without a cause that carries the missing object licence data for the client.
 */
package com.garravan.irt.common.exception;

import com.garravan.irt.common.dto.license.MissingObjectLicenseData;

import lombok.Getter;

/**
 * Thrown when objects are used that are not covered by object licences; the missing items are
 * returned to the client.
 */
@Getter
public class ObjectLicenseException extends LicenseException {

    /**
     * Transient, so a serialized copy of the exception has this data as null; read it through the
     * getter on the original instance.
     */
    private final transient MissingObjectLicenseData missingObjectLicenseData;

    public ObjectLicenseException(String message, MissingObjectLicenseData missingObjectLicenseData) {
        super(message);
        this.missingObjectLicenseData = missingObjectLicenseData;
    }

}
