/*
 * Targets one system of an existing entity by business-entity id and system id. Unlike creation,
 * it requires communications and adds AS2 user-name and acknowledgement checks.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Adds sender and receiver communications (channels) to a system of an existing business entity.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateCommunicationsBusinessEntityRequest extends AbstractBusinessEntityRequest {

    private String businessEntityId;
    private String parentCompanyId;
    private String systemId;
    private CommunicationsParametersDto communicationsParameters;

    @Override
    public void validate() {
        Validator<IllegalArgumentException> validator = createValidator();
        validator.requireStringIsNotBlank(businessEntityId, "businessEntityId is required");
        validator.requireStringIsNotBlank(systemId, "systemId is required");
        validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters are required");
        // The null guard is needed because the missing-parameters error is only registered, not
        // thrown, so validation would otherwise continue into a null object.
        if (communicationsParameters != null) {
            communicationsParameters.validateSenderSide(validator, trackedObjectType);
            communicationsParameters.validateReceiverSide(validator);
            // The AS2 checks also take the entity type, so the same parameters may pass for one
            // type and fail for another.
            communicationsParameters.validateSenderAs2UserNameParameters(validator, trackedObjectType);
            communicationsParameters.validateAs2FunctionalAcknowledgementsParameters(validator, trackedObjectType);
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
