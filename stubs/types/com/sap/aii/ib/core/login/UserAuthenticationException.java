// Compile-time stand-in for the SAP PI class com.sap.aii.ib.core.login.UserAuthenticationException (not the real SAP code).
package com.sap.aii.ib.core.login;

/**
 * The user's credentials were rejected when a registry session was opened.
 */
public class UserAuthenticationException extends Exception {

    public UserAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
