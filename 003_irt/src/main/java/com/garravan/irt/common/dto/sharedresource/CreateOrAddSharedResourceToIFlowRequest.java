/*
 * Serializable input for attaching a shared resource to an integration flow, carrying IDs, names,
 * group IDs, an Agent and flags that pick adding to an existing resource or creating a new one.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateOrAddSharedResourceToIFlowRequest implements Serializable {

    private String integrationFlowId;
    private String sharedResourceId;
    private String resourceId;

    /**
     * Both mode flags default to false, so neither mode is on until a caller sets it.
     */
    private boolean addToExistedResource = false;
    private boolean createNewResource = false;

    private String newResourceName;
    private String sourcePiTrackedObjectId;

    private String iFlowName;
    private String packageTechnicalName;
    private String iFlowGroupId;
    private String sharedResourceGroupId;
    private String resourceGroupId;
    private Agent agent;

    /**
     * With the no-arg constructor these options start as on, on and off.
     */
    private boolean useSharedPrefix = true;
    private boolean defineExtensionAutomatically = true;
    private boolean synchronizeSharedResource = false;
}
