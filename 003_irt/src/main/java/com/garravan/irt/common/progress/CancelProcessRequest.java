/*
 * Immutable, serializable request to cancel the process with the given request id on behalf of a
 * user and organization. validate builds a request validator and checks that all four fields are
 * non-blank. It then asks the validator to throw if any check registered an error.
 */
package com.garravan.irt.common.progress;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;

public record CancelProcessRequest (
    String requestId,
    String currentUserName,
    String currentUserTechnicalId,
    String organizationId
) implements Serializable {

    public void validate() {
        Validator<IllegalArgumentException> validator = Validator.requestValidator(true);
        validator.requireStringIsNotBlank(requestId, "Request id must be defined");
        validator.requireStringIsNotBlank(currentUserName, "Current user name must be defined");
        validator.requireStringIsNotBlank(currentUserTechnicalId, "Current user technical id must be defined");
        validator.requireStringIsNotBlank(organizationId, "Organization id must be defined");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
