/*
 * Declares the mail protocols; smtp is the only one, in lower case.
 */
package com.garravan.irt.common.model.enumeration;

public enum MailProtocol {
    smtp
}
