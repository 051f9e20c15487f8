/*
 * A value pair of scenario names; equals and hashCode cover both fields, so equal pairs collapse
 * into one entry in sets and map keys.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A scenario of the agent system paired with the scenario of the test system it may map to.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class PossibleScenarioMapping implements Serializable {
    private String agentSystemScenario;
    private String testSystemScenario;
}
