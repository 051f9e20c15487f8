/*
 * Filter sends the constant name as the LogLevel value, for example LogLevel eq 'TRACE'.
 */
package com.garravan.integration.cpi.entity.criteria.message_processing_log;

/**
 * Log level of a message processing log.
 */
public enum LogLevel {
    TRACE
}
