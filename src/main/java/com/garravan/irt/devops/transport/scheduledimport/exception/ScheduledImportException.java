/*
 * Checked exception, so callers must catch or declare it. The two-argument constructor keeps the
 * underlying cause.
 */
package com.garravan.irt.devops.transport.scheduledimport.exception;

/**
 * Scheduled import could not be enabled or disabled.
 */
public class ScheduledImportException extends Exception {

    public ScheduledImportException(String message) {
        super(message);
    }

    public ScheduledImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
