// Compile-time stand-in for the SAP PI class com.sap.aii.ib.bom.gen.XiObject (not the real SAP code).
package com.sap.aii.ib.bom.gen;

import java.io.Serializable;

/**
 * A repository or directory object as passed to ObjectAccessRemote.update.
 */
public class XiObject implements Serializable {
}
