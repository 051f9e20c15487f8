// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.oa.ObjectAccessException (not the real SAP code).
package com.sap.aii.ib.core.oa;

import java.util.Map;

/**
 * Failure of an object access call. The nested information holds the server's details as
 * key/value pairs.
 */
public class ObjectAccessException extends Exception {

    private final Map<String, String> nestedInformation;

    public ObjectAccessException(String message, Map<String, String> nestedInformation) {
        super(message);
        this.nestedInformation = nestedInformation;
    }

    public Map<String, String> getNestedInformation() {
        return nestedInformation;
    }
}
