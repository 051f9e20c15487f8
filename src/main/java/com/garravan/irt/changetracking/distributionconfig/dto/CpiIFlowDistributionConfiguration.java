/*
 * Holds the persisted state of one distribution configuration, which is written to and read from
 * the agent's JSON property through Jackson. The Lombok getters, setters and no-arg constructor
 * are what the mapper uses. The management service mutates parameters and sourceObjectId in place
 * and then stores the whole list again.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Distribution of a source iFlow to target iFlows of a CPI agent: the configuration parameters of
 * the source iFlow (each either inherited from the source or set per target), and the targets with
 * their own parameter values.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CpiIFlowDistributionConfiguration implements Serializable {

    private String id;
    private String agentId;
    /**
     * Group of the source iFlow tracked object; its latest version is the current source.
     */
    private String sourceObjectGroupId;
    /**
     * Source iFlow version (tracked object id) the parameters were last taken from.
     */
    private String sourceObjectId;
    /**
     * When true, each target that was updated is also deployed after its parameters are uploaded.
     */
    private boolean deployUploadedObjects;
    /**
     * When true, a detected source change adds this configuration to the update request, provided
     * it has targets.
     */
    private boolean updateTargetObjectsAutomatically;
    /**
     * Both lists start empty, so JSON without these fields yields empty lists instead of null.
     */
    private List<CpiIFlowDistributionConfigurationParameterMetadata> parameters = new ArrayList<>();
    private List<Target> targets = new ArrayList<>();

    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    public static class Target implements Serializable {
        /**
         * Used as the artifact id for the content upload, the parameter upload and the deployment
         * of this target.
         */
        private String iFlowId;
        private String iFlowName;
        private String packageTechnicalName;
        /**
         * Values of the parameters that are not inherited from the source.
         */
        private Map<String, String> parameterValues = new LinkedHashMap<>();
    }
}
