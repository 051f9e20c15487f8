/*
 * Validity flag plus optional error message; the one-argument form leaves the message null.
 */
package com.garravan.irt.common.dto.license;

public record LicenseValidationResult(boolean valid, String errorMessage) {

    public LicenseValidationResult(boolean valid) {
        this(valid, null);
    }
}
