// Compile-time stand-in for the SAP PI class com.sap.aii.ib.bom.gen.XiKey (not the real SAP code).
package com.sap.aii.ib.bom.gen;

import com.sap.guid.GUID;

import java.io.Serializable;

/**
 * Key of a repository or directory object; the project reads its object id.
 */
public class XiKey implements Serializable {

    private final GUID objectId;

    public XiKey(GUID objectId) {
        this.objectId = objectId;
    }

    public GUID getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        return "XiKey[" + objectId + "]";
    }
}
