// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.versioning.EVersionState (not the real SAP code).
package com.sap.aii.ib.core.versioning;

/**
 * State of an object version: still open in a change list, or closed.
 */
public enum EVersionState {
    OPEN,
    CLOSED
}
