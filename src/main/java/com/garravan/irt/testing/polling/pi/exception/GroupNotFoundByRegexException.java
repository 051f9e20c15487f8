/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.garravan.irt.testing.polling.pi.exception;

/**
 * The correlation id regex of an aggregation setting matched a payload but has no group 1.
 */
public class GroupNotFoundByRegexException extends RuntimeException {

    public GroupNotFoundByRegexException(String message) {
        super(message);
    }
}
