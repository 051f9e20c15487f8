/*
 * Carries the fields for creating a chain of iFlows: a name, an agent id, one sender iFlow id and
 * the chained iFlow ids, with validate checking all four fields.
 */
package com.garravan.irt.testing.integrationobject.cpi.dto;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class CreateIFlowChainRequest {

    private String name;
    private String agentId;
    private String senderIFlowId;
    private List<String> chainedIFlowIds;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true,
                "CreateIFlowChainRequest is not valid: ");
        validator.requireStringIsNotBlank(name, "name is required");
        validator.requireStringIsNotBlank(agentId, "agentId is required");
        validator.requireStringIsNotBlank(senderIFlowId, "senderIFlowId is required");
        // Only the list itself is checked, not whether each id inside it is blank.
        validator.requireCollectionIsNotEmpty(chainedIFlowIds, "chainedIFlowIds are required");
        // Runs after all four checks; any exception raised here is an IllegalArgumentException,
        // built by the factory passed above.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
