/*
 * Application exception raised when the migration overview can't be built; the two-argument
 * constructor hands additionalData to ApplicationException along with the message.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * The Integration Suite migration overview can't be built (e.g. a composite landscape is not
 * suitable); additionalData goes back to the client.
 */
public class MigrationOverviewException extends ApplicationException {

    public MigrationOverviewException(String message) {
        super(message);
    }

    public MigrationOverviewException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
