/*
 * Carries the agent id and integration object ids for a module management report request;
 * validate() only requires agentId to be non-blank, so the id list may be null.
 */
package com.garravan.irt.testing.scenariopreparation.pi.report.dto;

import com.garravan.irt.common.util.Validator;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class BuildModuleManagementReportRequest {

    private String agentId;
    private List<String> integrationObjectIds;

    public void validate() {
        Validator.requestValidator(false)
            .requireStringIsNotBlank(agentId, "Agent id is not defined");
    }
}
