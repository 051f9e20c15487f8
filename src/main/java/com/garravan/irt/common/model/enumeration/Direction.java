package com.garravan.irt.common.model.enumeration;

/**
 * Tells whether a message flows inbound or outbound.
 */
public enum Direction {
    INBOUND,
    OUTBOUND
}
