/*
 * Requests a logging configuration update for a list of integrated configurations. Each
 * configuration is paired with a tracked object id in the nested holder. Its operation type is
 * always BI_AND_AM_LOGGING_ENABLED.
 */
package com.garravan.irt.testing.api.scenariopreparation.pi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString(callSuper = true)
@JsonTypeName(ScenarioUpdateRequest.UPDATE_LOGGING_CONFIGURATION_REQUEST)
public class UpdateLoggingConfigurationRequest extends ScenarioUpdateRequest {

    private List<IntegratedConfigurationWithTrackedObjectId> integratedConfigurationsToUpdate;

    /**
     * Creates the list on first access, so callers can add entries without a null check even after
     * a null was set.
     */
    public List<IntegratedConfigurationWithTrackedObjectId> getIntegratedConfigurationsToUpdate() {
        if (integratedConfigurationsToUpdate == null) {
            integratedConfigurationsToUpdate = new ArrayList<>();
        }
        return integratedConfigurationsToUpdate;
    }

    @Override
    @JsonIgnore
    public String getType() {
        return UPDATE_LOGGING_CONFIGURATION_REQUEST;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.BI_AND_AM_LOGGING_ENABLED;
    }

    /**
     * Only getters and an all-arguments constructor are generated, so both values are fixed once
     * the pair is built.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    public static class IntegratedConfigurationWithTrackedObjectId {

        private String trackedObjectId;
        private IntegratedConfiguration750 integratedConfiguration;
    }
}
