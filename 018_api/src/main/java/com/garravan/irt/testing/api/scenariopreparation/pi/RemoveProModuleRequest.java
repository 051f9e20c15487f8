/*
 * Requests that a module be removed, registered under REMOVE_PRO_MODULE_REQUEST, with no fields of
 * its own. Its getType value lets the inherited getOperationType pick a removed operation.
 */
package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import lombok.ToString;

@ToString(callSuper = true)
@JsonTypeName(ScenarioUpdateRequest.REMOVE_PRO_MODULE_REQUEST)
public class RemoveProModuleRequest extends AddOrRemoveProModuleRequest {

    @Override
    @JsonIgnore
    public String getType() {
        return REMOVE_PRO_MODULE_REQUEST;
    }
}
