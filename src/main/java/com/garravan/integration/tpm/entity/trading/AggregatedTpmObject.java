/*
 * Jackson bean for a TPM profile read from a JSON answer. It holds the profile's id, name, systems
 * and identifiers plus the raw answer text, and ignores unknown keys.
 */
package com.garravan.integration.tpm.entity.trading;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A company, subsidiary or partner profile with its systems and identifiers.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class AggregatedTpmObject implements Serializable {

    private String objectId;
    private String name;
    /**
     * System resolves to this package's System class, not java.lang.System. Both lists start
     * empty, so a missing key yields an empty list.
     */
    private List<System> systems = new ArrayList<>();
    private List<Identifier> identifiers = new ArrayList<>();
    /**
     * The JSON answer the object was read from.
     */
    @ToString.Exclude
    private String rawPayload;
}
