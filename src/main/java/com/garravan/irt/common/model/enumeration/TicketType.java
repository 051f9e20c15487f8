package com.garravan.irt.common.model.enumeration;

/**
 * Tells whether a ticket covers development work or a migration.
 */
public enum TicketType {
    DEVELOPMENT,
    MIGRATION
}
