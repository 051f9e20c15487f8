/*
 * Requests that a module be added, registered under the ADD_PRO_MODULE_REQUEST type name. On top
 * of the inherited module fields it carries flags for adding a third-stage module and for updating
 * only the receiver side.
 */
package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@JsonTypeName(ScenarioUpdateRequest.ADD_PRO_MODULE_REQUEST)
public class AddProModuleRequest extends AddOrRemoveProModuleRequest {

    private boolean add3rdStageModule;
    private boolean updateReceiverSideOnly;

    /**
     * Kept out of JSON because the type id already travels in requestType.
     */
    @Override
    @JsonIgnore
    public String getType() {
        return ADD_PRO_MODULE_REQUEST;
    }
}
