// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.transport.api.constants.TransportDirection (not the real SAP code).
package com.sap.aii.ib.core.transport.api.constants;

/**
 * Whether a transport exported objects from this system or imported them into it.
 */
public enum TransportDirection {
    EXPORT_MODE,
    IMPORT_MODE
}
