/*
 * Mutable, serializable request bean carrying one parameter mapping rule plus the source agent and
 * system description to test it against; binaryLandscape defaults to false.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class TestParameterMappingRuleRequest implements Serializable {

    private ParameterMappingRule parameterMappingRule;
    private String sourceAgentId;
    private String sourceLandscapeItemSystemDescription;
    private boolean binaryLandscape;
}
