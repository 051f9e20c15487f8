/*
 * Mutable result holder: both lists start empty and are filled through their getters, since there
 * are no setters or constructor arguments.
 */
package com.garravan.irt.testing.polling.cpi.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Test runs split by the state of their message processing logs. A run can be in both lists.
 */
@Getter
@ToString
public class MplStatusCheckResult {

    private final List<String> testRunIdsHavingAtLeastOneFinishedMpl = new ArrayList<>();
    private final List<String> testRunIdsHavingNotFinishedMpls = new ArrayList<>();
}
