/*
 * Carries the work from the check step to the asynchronous update step.
 * checkAndUpdateDistributionConfigurations fills it, and
 * updateTargetIFlowsFromDistributionConfigurations receives it as the message body. Each entry
 * carries the configuration object itself rather than an id, so the update step never rereads the
 * stored property.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Target iFlows to update, one entry per distribution configuration whose source iFlow changed.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class UpdateTargetIFlowsFromDistributionConfigurationsRequest implements Serializable {

    /**
     * Starts empty; with no entries the update step only loads the agent and creates a request
     * context.
     */
    private List<UpdateTargetIFlowsFromDistributionConfigurationEntry> updateTargetIFlowsFromDistributionConfigurationEntries = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class UpdateTargetIFlowsFromDistributionConfigurationEntry implements Serializable {
        /**
         * Source iFlow tracked object (the version to distribute).
         */
        private String sourceObjectId;
        /**
         * The configuration as it stood after the parameter merge, including its targets and
         * per-target values.
         */
        private CpiIFlowDistributionConfiguration distributionConfiguration;
    }
}
