/*
 * Request for the agreement-creation process, carrying an agent id, an agreement name and a nested
 * agreement request, whose validate method checks the three fields and then the nested request
 * through one shared Validator that raises IllegalArgumentException.
 */
package com.garravan.irt.service.agreementcreation.api.dto;

import com.garravan.irt.common.model.devops.pitocpimigration.CreateAgreementRequest;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request DTO of the agreement-creation process.
 *
 * <p>Carries the {@code agentId}, the {@code agreementName} and the {@link CreateAgreementRequest}.</p>
 *
 * <p>Validation of the nested request is delegated to {@link CreateAgreementRequest#validate}.</p>
 */
@Getter
@Setter
@ToString
public class AgreementCreationProcessRequest extends AbstractProcessRequest {

    private String agentId;
    private String agreementName;
    private CreateAgreementRequest createAgreementRequest;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "AgreementCreationProcessRequest is not valid: ");

        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireStringIsNotBlank(agreementName, "agreementName is required");
        validator.requireObjectIsNotNull(createAgreementRequest, "createAgreementRequest must be defined");
        // The nested validate call would dereference a null request, so when it is missing,
        // validation stops here after throwing for the errors already registered.
        if (createAgreementRequest == null) {
            validator.throwIfAtLeastOneErrorRegistered();
            return;
        }

        // The nested request's checks use the same validator, so the final throw covers both its
        // errors and those of the fields above.
        createAgreementRequest.validate(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
