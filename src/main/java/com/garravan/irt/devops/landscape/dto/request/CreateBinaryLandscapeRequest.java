/*
 * Mutable, serializable request bean for one hop, bound through its no-arg constructor and
 * setters; every field starts null.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One hop (source agent -> target agent) of a composite landscape to create.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class CreateBinaryLandscapeRequest implements Serializable {

    /**
     * UpdateCompositeLandscapeRequest reuses this class for its hops, so these fields serve both
     * the creation and the update of a hop.
     */
    private String name;
    private Platform platform;
    private String sourceAgentId;
    private String targetAgentId;
    private String sourceItemDescription;
    private String targetItemDescription;
    private ParameterMappingRules parameterMappingRules;
    private TransportDenyingRules transportDenyingRules;
}
