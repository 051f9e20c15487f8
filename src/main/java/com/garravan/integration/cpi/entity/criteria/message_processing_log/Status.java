package com.garravan.integration.cpi.entity.criteria.message_processing_log;

public enum Status {
}
