// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.oa.WarnMessageOptionNonInteractive (not the real SAP code).
package com.sap.aii.ib.core.oa;

import java.io.Serializable;

/**
 * Tells an edit or update call to run without asking back on warnings.
 */
public class WarnMessageOptionNonInteractive implements Serializable {
}
