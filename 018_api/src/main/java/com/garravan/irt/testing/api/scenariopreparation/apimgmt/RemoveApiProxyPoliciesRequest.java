/*
 * Requests that API proxy policies be removed, adding no fields to the shared scenario data. It
 * reports its registered type name and, like the add variant, returns null as its operation type.
 */
package com.garravan.irt.testing.api.scenariopreparation.apimgmt;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import lombok.ToString;

@ToString(callSuper = true)
@JsonTypeName(ScenarioUpdateRequest.REMOVE_API_PROXY_POLICIES_REQUEST)
public class RemoveApiProxyPoliciesRequest extends ScenarioUpdateRequest {

    @Override
    public String getType() {
        return REMOVE_API_PROXY_POLICIES_REQUEST;
    }

    @Override
    public OperationType getOperationType() {
        return null;
    }
}
