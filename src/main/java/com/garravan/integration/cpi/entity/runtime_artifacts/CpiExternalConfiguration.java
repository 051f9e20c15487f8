package com.garravan.integration.cpi.entity.runtime_artifacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An externalized parameter of an IFlow, as in
 * /api/v1/IntegrationDesigntimeArtifacts(Id='..',Version='active')/Configurations.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CpiExternalConfiguration(
    @JsonProperty("ParameterKey") String parameterKey,
    @JsonProperty("ParameterValue") String parameterValue,
    @JsonProperty("DataType") String dataType
) implements Serializable {
}
