/*
 * Filter sends the constant names unchanged as Status values, so they must match the server's
 * spelling.
 */
package com.garravan.integration.cpi.entity.criteria.message_processing_log;

/**
 * Status of a message processing log.
 */
public enum Status {
    COMPLETED,
    FAILED,
    ESCALATED
}
