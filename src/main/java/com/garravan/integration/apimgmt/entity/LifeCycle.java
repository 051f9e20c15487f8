/*
 * Binds the changed_by and changed_at pair that the metadata classes copy into their own fields;
 * unknown properties are skipped.
 */
package com.garravan.integration.apimgmt.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The "life_cycle" part of API portal entities.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LifeCycle implements Serializable {

    @JsonProperty("changed_by")
    private String changedBy;
    /**
     * Parsed by ODataDateDeserializer when read through IntegrationRestClient.OBJECT_MAPPER, so
     * OData /Date(...)/ text is accepted here.
     */
    @JsonProperty("changed_at")
    private Date changedAt;
}
