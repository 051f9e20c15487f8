package com.garravan.irt.common.model.enumeration;

public enum TicketStatus {
    IN_TRANSPORT
}
