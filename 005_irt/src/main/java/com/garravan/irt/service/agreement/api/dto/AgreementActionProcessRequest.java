package com.garravan.irt.service.agreement.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.ToString;

/**
 * A DTO to hold the request parameters for an agreement action process.
 * <p>
 * This class encapsulates the necessary information to perform an action on an agreement,
 * such as activating, deactivating, updating, or deleting an agreement.
 * </p>
 */
@Getter
@ToString
public class AgreementActionProcessRequest extends AbstractProcessRequest {

    private String agentId;
    private Set<String> agreementIds;
    private Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectGroupIds;
    private AgreementAction agreementAction;

    /**
     * Rules: agentId must be non-blank, agreementIds non-empty and agreementAction set. The
     * scenario-group mapping is required only for UPDATE.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new, true, "AgreementActionProcessRequest is not valid: "
        );
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireCollectionIsNotEmpty(agreementIds, "agreementIds  must be defined");
        validator.requireObjectIsNotNull(agreementAction, "agreementAction is required");
        // Only the update path reads the agreement-to-scenario-group mapping, so other actions may
        // leave it empty.
        if (AgreementAction.UPDATE.equals(agreementAction)) {
            validator.requireMapIsNotEmpty(
                agreementIdToB2BScenarioTrackedObjectGroupIds,
                "agreementIdToB2BScenarioTrackedObjectGroupIds must be defined"
            );
        }

        // Must stay after every check so that all registered errors are reported in a single
        // exception.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
