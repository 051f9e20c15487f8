// Compile-time stand-in for the SAP PI class com.sap.aii.ib.sbeans.oa.ObjectAccessRemote (not the real SAP code).
package com.sap.aii.ib.sbeans.oa;

import com.sap.aii.ib.bom.gen.XiKey;
import com.sap.aii.ib.bom.gen.XiObject;
import com.sap.aii.ib.bom.gen.XiReference;
import com.sap.aii.ib.bom.gen.XiTypeId;
import com.sap.aii.ib.bom.text.LanguageSettings;
import com.sap.aii.ib.core.oa.ObjectAccessException;
import com.sap.aii.ib.core.oa.WarnMessageOptionNonInteractive;
import com.sap.aii.ib.core.oa.XiObjectRetValContainer;
import com.sap.guid.GUID;

import java.rmi.RemoteException;

/**
 * Remote ObjectAccess bean of the repository or the directory.
 */
public interface ObjectAccessRemote {

    /**
     * A real EJB remote interface extends javax.ejb.EJBObject, but this stub declares only these
     * four business methods, with no remove or getHandle.
     */
    XiKey getXiKey(GUID objectId, XiTypeId typeId) throws RemoteException, ObjectAccessException;

    XiObjectRetValContainer read(XiReference objectReference, LanguageSettings languageSettings) throws RemoteException, ObjectAccessException;

    XiObjectRetValContainer edit(XiReference objectReference, WarnMessageOptionNonInteractive warnMessageOption) throws RemoteException, ObjectAccessException;

    XiObjectRetValContainer update(XiObject xiObject, GUID changeListId, WarnMessageOptionNonInteractive warnMessageOption) throws RemoteException, ObjectAccessException;
}
