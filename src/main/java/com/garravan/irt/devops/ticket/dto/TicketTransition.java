/*
 * Named transitions, carried one per ticket in the items of ResolveTicketInBatchModeRequest.
 */
package com.garravan.irt.devops.ticket.dto;

/**
 * Status moves a user can apply to a ticket.
 */
public enum TicketTransition {
    RESOLVE,
    TO_DEVELOPMENT,
    CANCEL
}
