/*
 * Extends the common request with name, short name, systems, identifiers and optional
 * communications. The list fields start empty instead of null, and validate() restricts the entity
 * types this request can create.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Creates a partner profile (trading or communication partner) or a subsidiary together with its
 * systems, identifiers and, optionally, its sender/receiver communications.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CreateBusinessEntityWithComponentsRequest extends AbstractBusinessEntityRequest {

    private String name;
    private String shortName;
    /**
     * The company of a new subsidiary.
     */
    private String parentCompanyId;
    private List<System> systems = new ArrayList<>();
    private List<Identifier> identifiers = new ArrayList<>();
    private CommunicationsParametersDto communicationsParameters;

    @Override
    public void validate() {
        // All failures are collected, and one exception for the lot is thrown at the end. The type
        // must be a partner profile type or CLOUD_SUBSIDIARY.
        Validator<IllegalArgumentException> validator = createValidator();
        validator.requireStringIsNotBlank(name, "name is required");
        validator.requireConditionIsMet(() -> TrackedObjectType.isTpmPartnerProfileType(trackedObjectType) || trackedObjectType == TrackedObjectType.CLOUD_SUBSIDIARY,
            "only partner profiles and subsidiaries can be created");
        // Only a null parent company id is rejected for a subsidiary, so an empty string passes.
        validator.requireConditionIsMet(() -> trackedObjectType != TrackedObjectType.CLOUD_SUBSIDIARY || parentCompanyId != null,
            "parentCompanyId is required for a subsidiary");
        // Communications are optional here, and their sender checks depend on the entity type.
        if (communicationsParameters != null) {
            communicationsParameters.validateSenderSide(validator, trackedObjectType);
            communicationsParameters.validateReceiverSide(validator);
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
