/*
 * Holds one sort property and its direction and renders them as the $orderby value that
 * MessageProcessingLogClient URL-encodes.
 */
package com.garravan.integration.cpi.entity.criteria.common;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * OData $orderby of one property; descending false sorts ascending.
 */
@Getter
@ToString
@AllArgsConstructor
public class OrderBy implements Serializable {

    private final String property;
    private final boolean descending;

    public String toODataValue() {
        // The direction is always written out; for example, LogStart with descending true gives
        // LogStart desc.
        return property + (descending ? " desc" : " asc");
    }
}
