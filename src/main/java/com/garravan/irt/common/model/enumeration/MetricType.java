package com.garravan.irt.common.model.enumeration;

/**
 * Lists the monitored quantities: CPU and memory use, CPI availability and response time, message
 * counts and JMS usage.
 */
public enum MetricType {
    CPU_USAGE,
    MEMORY_USAGE,
    CPI_AVAILABILITY,
    CPI_RESPONSE_TIME,
    PROCESSED_MESSAGES,
    FAILED_MESSAGES,
    LONG_RUNNING_MESSAGES,
    JMS_CAPACITY_USAGE,
    JMS_QUEUES_USAGE
}
