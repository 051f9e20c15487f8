/*
 * Maps one name and value pair from a custom tag listing, reading the Name and Value keys through
 * the UpperCamelCase strategy and skipping any other keys; both stay null when the response omits
 * them.
 */
package com.garravan.integration.cpi.entity.tags;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A custom tag of a package, as in /api/v1/IntegrationPackages('..')/CustomTags.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class CustomTag implements Serializable {

    private String name;
    private String value;
}
