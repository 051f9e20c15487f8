package com.garravan.integration.tpm.entity.integrationadvisory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Latest metadata of a MIG or MAG.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class IntegrationAdvisoryObject extends TpmObjectMetadata {

    /**
     * Id shared by all versions of the MIG or MAG.
     */
    private String importCorrelationGroupId;
}
