package com.garravan.irt.common.model.projection;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Query projection of a key and a number; MyBatis fills it through setLeft/setRight.
 */
public class PairOfStringAndInteger extends MutablePair<String, Integer> {
}
