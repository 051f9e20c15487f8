/*
 * Request data for applying a scenario mapping: a strategy, an agent id and a list of agent object
 * ids.
 */
package com.garravan.irt.testing.scenariomapping.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApplyScenarioMappingRequest {

    private Strategy strategy;

    private String agentId;

    private List<String> agentObjectIds;


    public enum Strategy {
        ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT,
        CHOSEN_INTEGRATION_OBJECTS
    }
}
