package com.garravan.irt.common.model.enumeration;

/**
 * Tracks a ticket through development and transport to resolution or cancellation.
 */
public enum TicketStatus {
    IN_DEVELOPMENT,
    IN_TRANSPORT,
    RESOLVED,
    CANCELLED
}
