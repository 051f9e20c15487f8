/*
 * Application exception that carries only a message, which it passes unchanged to the
 * ApplicationException constructor.
 */
package com.garravan.irt.ai.domain.documentation.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class DocumentationUpToDateException extends ApplicationException {

    /** Creates documentation up to date exception. */
    public DocumentationUpToDateException(String msg) {
        super(msg);
    }
}
