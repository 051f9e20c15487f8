/*
 * Application exception for a PI object without a link to its migration target; it always carries
 * additionalData next to the message.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A PI object has no link (custom mapping or name match) to the Integration Suite object it is
 * migrated to; additionalData names the objects without a link.
 */
public class MissingLinkException extends ApplicationException {

    public MissingLinkException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
