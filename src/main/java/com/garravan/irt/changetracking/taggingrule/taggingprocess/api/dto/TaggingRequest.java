/*
 * Request for one tagging run, built only through create. validate checks the common process
 * parameters inherited from AbstractProcessRequest and requires at least one rule id.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Request to apply the given tagging rules to the objects of their agents.
 */
@Getter
@ToString(callSuper = true)
public class TaggingRequest extends AbstractProcessRequest {

    private List<String> taggingRuleIds;

    private TaggingRequest(List<String> taggingRuleIds, String currentUserName, String currentUserTechnicalId, String organizationId,
                           boolean skipInitialSynchronization, boolean batchMode) {
        super(currentUserName, currentUserTechnicalId, organizationId, batchMode, skipInitialSynchronization);
        // The list is copied, so later changes to the caller's list do not reach the request. A
        // null input becomes an empty list, which validate then rejects.
        this.taggingRuleIds = taggingRuleIds != null ? new ArrayList<>(taggingRuleIds) : new ArrayList<>();
    }

    public static TaggingRequest create(List<String> taggingRuleIds, String currentUserName, String currentUserTechnicalId,
                                        String organizationId, boolean skipInitialSynchronization, boolean batchMode) {
        return new TaggingRequest(taggingRuleIds, currentUserName, currentUserTechnicalId, organizationId, skipInitialSynchronization, batchMode);
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "TaggingRequest is not valid: ");
        validateCommonParams(validator);
        // An empty list fails here, including one the constructor made from a null input.
        validator.requireCollectionIsNotEmpty(taggingRuleIds, "at least one tagging rule must be selected");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
