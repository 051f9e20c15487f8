/*
 * Requests that API proxy policies be added, carrying an updateForcibly flag on top of the shared
 * scenario fields. It reports its registered type name.
 */
package com.garravan.irt.testing.api.scenariopreparation.apimgmt;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@JsonTypeName(ScenarioUpdateRequest.ADD_API_PROXY_POLICIES_REQUEST)
public class AddApiProxyPoliciesRequest extends ScenarioUpdateRequest {

    private boolean updateForcibly;

    @Override
    public String getType() {
        return ADD_API_PROXY_POLICIES_REQUEST;
    }

    @Override
    public OperationType getOperationType() {
        // No operation type applies, so callers reading it must handle null for this request.
        return null;
    }
}
