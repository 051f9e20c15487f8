// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.login.LoginServiceException (not the real SAP code).
package com.sap.aii.ib.core.login;

/**
 * The login service of a registry could not open a session.
 */
public class LoginServiceException extends Exception {

    public LoginServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
