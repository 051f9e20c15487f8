// Compile-time stand-in for the SAP PI class com.sap.aii.ib.bom.gen.XiReference (not the real SAP code).
package com.sap.aii.ib.bom.gen;

import java.io.Serializable;

/**
 * Reference to one version of an object: its key and version specifier.
 */
public class XiReference implements Serializable {

    private final XiKey key;
    private final VersionSpecifier versionSpecifier;

    public XiReference(XiKey key, VersionSpecifier versionSpecifier) {
        this.key = key;
        this.versionSpecifier = versionSpecifier;
    }

    public XiKey getKey() {
        return key;
    }

    public VersionSpecifier getVersionSpecifier() {
        return versionSpecifier;
    }

    @Override
    public String toString() {
        return "XiReference[" + key + ", " + versionSpecifier + "]";
    }
}
