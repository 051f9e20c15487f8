// Compile-time stand-in for the SAP PI class com.sap.aii.ib.bom.gen.VersionSpecifier (not the real SAP code).
package com.sap.aii.ib.bom.gen;

import com.sap.aii.ib.core.versioning.EVersionState;

import java.io.Serializable;

/**
 * Version part of an XiReference: whether that version is open or closed.
 */
public class VersionSpecifier implements Serializable {

    private final EVersionState versionState;

    public VersionSpecifier(EVersionState versionState) {
        this.versionState = versionState;
    }

    public EVersionState getVersionState() {
        return versionState;
    }

    @Override
    public String toString() {
        return String.valueOf(versionState);
    }
}
