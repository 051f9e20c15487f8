package com.garravan.integration.cpi.entity.criteria.common;

public enum DateOperator {
}
