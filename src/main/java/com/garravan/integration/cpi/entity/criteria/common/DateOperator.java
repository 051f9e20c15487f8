/*
 * Maps each operator constant to the lower-case keyword that DateCriteria writes between the
 * property and the datetime literal.
 */
package com.garravan.integration.cpi.entity.criteria.common;

/**
 * OData comparison operator of a date condition.
 */
public enum DateOperator {
    GT("gt");

    private final String odataOperator;

    DateOperator(String odataOperator) {
        this.odataOperator = odataOperator;
    }

    public String getOdataOperator() {
        return odataOperator;
    }
}
