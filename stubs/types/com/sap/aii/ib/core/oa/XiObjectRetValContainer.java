// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.oa.XiObjectRetValContainer (not the real SAP code).
package com.sap.aii.ib.core.oa;

import java.io.Serializable;

/**
 * Result of a read, edit or update call. The project reads nothing from it.
 */
public class XiObjectRetValContainer implements Serializable {
}
