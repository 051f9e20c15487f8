/*
 * Adds the list of referenced TPM objects, read from the TpmObjectReferences key, to the inherited
 * version fields.
 */
package com.garravan.integration.tpm.entity.integrationadvisory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.garravan.integration.tpm.entity.TpmObjectReference;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The list starts empty, so an answer without the key still gives a non-null list. An explicit
 * JSON null replaces it with null.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class MagVersion extends IntegrationAdvisoryObjectVersion {

    /**
     * The MIGs the mapping guideline maps from and to.
     */
    private List<TpmObjectReference> tpmObjectReferences = new ArrayList<>();
}
