/*
 * Request with three plain string ids: an agent, a source object and a base
 * distribution-configuration tracked object.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateDistributionConfigurationRequest {

    private String agentId;
    private String sourceObjectId;
    private String baseDistributionConfigTrackedObjectId;

}
