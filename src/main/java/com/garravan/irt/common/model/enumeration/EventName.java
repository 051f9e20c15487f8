package com.garravan.irt.common.model.enumeration;

/**
 * Names what happened to an entity: created, changed, deleted or replicated.
 */
public enum EventName {
    CREATED,
    CHANGED,
    DELETED,
    REPLICATION
}
