package com.garravan.integration.cpi.entity.criteria.common;

import java.util.List;

/**
 * One page of a search. totalCount is the server's count of all matches when it was asked for,
 * otherwise the size of this page.
 */
public record PageResult<T>(List<T> items, Integer totalCount) {
}
