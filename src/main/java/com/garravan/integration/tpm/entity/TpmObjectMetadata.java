/*
 * Holds the metadata common to TPM objects. It is read from PascalCase JSON with unknown fields
 * ignored, and the agreement template, B2B scenario and business entity classes extend it.
 * activated is a primitive, so it reads as false when the field is missing.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Common metadata of a TPM object, as the TPM API lists it (PascalCase JSON).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class TpmObjectMetadata implements Serializable {

    /**
     * The clients pass this id through key into paths, and B2BScenarioClient copies an agreement's
     * id into each scenario's agreementId.
     */
    private String objectId;
    private String name;
    private String version;
    /**
     * The reading clients set this after parsing, overwriting any value that came in the JSON.
     */
    private TpmObjectType objectType;
    /**
     * Agreements and agreement templates: id of their B2B scenario details.
     */
    private String b2bScenarioDetailsId;
    private String modifiedBy;
    private Date modifiedDate;
    /**
     * Agreements: whether the agreement is activated.
     */
    private boolean activated;
}
