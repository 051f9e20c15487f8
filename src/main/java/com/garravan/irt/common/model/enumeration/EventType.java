package com.garravan.irt.common.model.enumeration;

/**
 * Declares the event categories; DEV_OPS is the only one.
 */
public enum EventType {
    DEV_OPS
}
