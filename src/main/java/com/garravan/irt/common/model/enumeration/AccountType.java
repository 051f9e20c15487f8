/*
 * Lists the two kinds of account: API key or local user.
 */
package com.garravan.irt.common.model.enumeration;

public enum AccountType {
    API_KEY,
    LOCAL_USER
}
