/*
 * Reports the outcome of applying a scenario mapping: the strategy that was used and, under each
 * string key, a list of matched agent and test integration objects.
 */
package com.garravan.irt.testing.scenariomapping.dto;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
public class ApplyScenarioMappingResponse {

    private ApplyScenarioMappingRequest.Strategy usedStrategy;

    private Map<String, List<IntegrationObjectsMappingResultValue>> integrationObjectsMappingResult;

    // Lazily creates the map so callers never get null.
    public Map<String, List<IntegrationObjectsMappingResultValue>> getIntegrationObjectsMappingResult() {
        if (integrationObjectsMappingResult == null) {
            integrationObjectsMappingResult = new HashMap<>();
        }
        return integrationObjectsMappingResult;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class IntegrationObjectsMappingResultValue {
        /**
         * Pairs an agent system id and its integration object with a test system id and its
         * integration object; the all-args constructor takes the four fields in declared order.
         */
        private String agentSystemId;
        private String testSystemId;

        private IntegrationObject agentIntegrationObject;
        private IntegrationObject testIntegrationObject;
    }
}
