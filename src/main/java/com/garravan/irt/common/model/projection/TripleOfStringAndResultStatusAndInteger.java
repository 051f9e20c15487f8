package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import org.apache.commons.lang3.tuple.MutableTriple;

/**
 * Query projection of an id, a run status and a number; MyBatis fills it through
 * setLeft/setMiddle/setRight.
 */
public class TripleOfStringAndResultStatusAndInteger extends MutableTriple<String, TestRunStatus, Integer> {
}
