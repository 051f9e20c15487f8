/*
 * Serializable bean with a no-arg constructor for binding and an all-args constructor taking
 * platform, withPidNameMappingRule and rules in that order. The boolean defaults to false.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated parameter mapping rules of one hop of a composite landscape.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DefaultParameterMappingRules implements Serializable {

    private Platform platform;
    private boolean withPidNameMappingRule;
    private ParameterMappingRules rules;
}
