package com.garravan.irt.service.b2b.b2bobjects;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * Thrown when agreement template validation fails for creating an agreement
 */
public class AgreementTemplateValidationException extends ApplicationException {

    public AgreementTemplateValidationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying error as the cause, for example a 404 from the template lookup.
     */
    public AgreementTemplateValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
