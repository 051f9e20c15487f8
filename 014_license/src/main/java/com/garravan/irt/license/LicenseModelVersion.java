/*
 * Maps license model version strings ("5.0", "5.2") to enum constants and names the newest.
 */
package com.garravan.irt.license;

import java.util.Arrays;

import lombok.Getter;

public enum LicenseModelVersion {

    V5_0("5.0"),
    V5_2("5.2");

    @Getter
    private final String version;

    LicenseModelVersion(String version) {
        this.version = version;
    }

    /**
     * Needs an exact string match; unknown text or null throws IllegalArgumentException.
     */
    public static LicenseModelVersion fromVersion(String version) {
        return Arrays.stream(LicenseModelVersion.values())
            .filter(v -> v.version.equals(version))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(String.format("Unknown version: %s", version)));
    }

    /**
     * Hard-coded, so it needs changing whenever a newer constant is added.
     */
    public static LicenseModelVersion getLatestVersion() {
        return V5_2;
    }
}
