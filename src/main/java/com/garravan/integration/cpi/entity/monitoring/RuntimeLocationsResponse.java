/*
 * Wraps the runtime location list so Jackson can bind the top-level object. The list starts empty,
 * so a response without the runtimeLocations key yields an empty list rather than null.
 */
package com.garravan.integration.cpi.entity.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of the runtime location list command: {"runtimeLocations": [...]}.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuntimeLocationsResponse implements Serializable {

    private List<RuntimeLocation> runtimeLocations = new ArrayList<>();
}
