// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.clmgmt.ChangeListData (not the real SAP code).
package com.sap.aii.ib.core.clmgmt;

import java.io.Serializable;

/**
 * Header data of a change list.
 */
public class ChangeListData implements Serializable {
}
