/*
 * Request that changes the settings of one distribution configuration, chosen by tracked-object
 * id; both boolean switches default to false.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateDistributionConfigurationSettingsRequest {

    private String distributionConfigTrackedObjectId;
    private boolean deployUploadedObjects;
    private boolean updateTargetObjectsAutomatically = false;

}
