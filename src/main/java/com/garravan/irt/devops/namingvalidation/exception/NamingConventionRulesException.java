/*
 * Unchecked exception carrying only a message, thrown for unreadable or invalid naming convention
 * rules.
 */
package com.garravan.irt.devops.namingvalidation.exception;

/**
 * Unchecked, so it rolls back the upload transaction.
 */
public class NamingConventionRulesException extends RuntimeException {

    public NamingConventionRulesException(String message) {
        super(message);
    }
}
