/*
 * Links one TPM object to another by type, id and name, as read from TpmObjectReferences lists or
 * integration advisory link lists.
 */
package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import lombok.EqualsAndHashCode;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A link from a TPM object to another one (e.g. an agreement template to a MIG or MAG).
 */
@EqualsAndHashCode
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class TpmObjectReference implements Serializable {

    /**
     * equals and hashCode use all three fields, so two references with the same id but different
     * names are not equal.
     */
    private TpmObjectType objectType;
    private String objectId;
    private String name;
}
