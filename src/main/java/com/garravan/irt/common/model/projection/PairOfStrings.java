package com.garravan.irt.common.model.projection;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * Query projection of two strings; MyBatis fills it through setLeft/setRight.
 */
public class PairOfStrings extends MutablePair<String, String> {
}
