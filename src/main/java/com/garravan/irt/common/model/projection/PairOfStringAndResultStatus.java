package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Query projection of an id and a run status; MyBatis fills it through setLeft/setRight.
 */
public class PairOfStringAndResultStatus extends MutablePair<String, TestRunStatus> {
}
