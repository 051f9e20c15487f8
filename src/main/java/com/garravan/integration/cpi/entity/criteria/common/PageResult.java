package com.garravan.integration.cpi.entity.criteria.common;

public record PageResult<T>(java.util.List<T> items, Integer totalCount) {
}
