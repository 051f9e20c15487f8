// Compile-time stand-in for the SAP PI class com.sap.aii.ib.sbeans.oa.ObjectAccessHome (not the real SAP code).
package com.sap.aii.ib.sbeans.oa;

import java.rmi.RemoteException;

import javax.ejb.CreateException;

/**
 * Home of the ObjectAccess bean, looked up by JNDI name; create() gives a new remote bean.
 */
public interface ObjectAccessHome {

    /**
     * A real EJB remote home extends javax.ejb.EJBHome; this stub declares only create.
     */
    ObjectAccessRemote create() throws RemoteException, CreateException;
}
