package com.garravan.irt.common.model.enumeration;

public enum MetricType {
    CPU_USAGE,
    MEMORY_USAGE
}
