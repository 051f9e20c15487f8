/*
 * Holds the agent and object type that every business-entity request needs. It provides a
 * validator that subclasses extend in validate() with their own checks before throwing any
 * collected errors at once.
 */
package com.garravan.irt.service.b2b.businessentities.api;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Common part of the requests that change TPM business entities (partner profiles, company,
 * subsidiaries) of a CPI agent.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class AbstractBusinessEntityRequest extends AbstractProcessRequest {

    protected String agentId;
    protected TrackedObjectType trackedObjectType;

    public abstract void validate();

    /**
     * Registers the inherited common checks plus the agent and type checks. Messages are prefixed
     * with the concrete class name, for example 'CreateCommunicationsBusinessEntityRequest is not
     * valid: '. Callers must still call throwIfAtLeastOneErrorRegistered.
     */
    protected Validator<IllegalArgumentException> createValidator() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, getClass().getSimpleName() + " is not valid: ");
        validateCommonParams(validator);
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireObjectIsNotNull(trackedObjectType, "trackedObjectType is required");
        return validator;
    }
}
