package com.garravan.irt.common.model.enumeration;

/**
 * Orders event severity from TRACE through INFO to ERROR.
 */
public enum EventLevel {
    TRACE,
    INFO,
    ERROR
}
