/*
 * Serializable input for updating a shared resource: the resource ID plus the flow name, package
 * name, group IDs and Agent, exposed through Lombok accessors.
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
public class UpdateSharedResourceRequest implements Serializable {

    private String resourceId;

    private String iFlowName;
    private String packageTechnicalName;
    private String sharedResourceGroupId;
    private String resourceGroupId;
    private Agent agent;
}
