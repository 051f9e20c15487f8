/*
 * Comparison operators that a metric alert uses against its threshold value.
 */
package com.garravan.irt.common.model.supporttool;

public enum ThresholdOperator {
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    EQUAL
}
