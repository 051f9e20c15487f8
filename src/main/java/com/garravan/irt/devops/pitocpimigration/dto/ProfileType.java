package com.garravan.irt.devops.pitocpimigration.dto;

/**
 * How a PI integrated configuration is split into CPI integration processes.
 */
public enum ProfileType {
    /** One iFlow whose steps are grouped into local integration processes. */
    LOCAL_PROCESSES,
    /** Inbound iFlow of the pipeline pattern: receives and hands over to the JMS queue. */
    PIPELINE_INBOUND,
    /** Inbound iFlow of the pipeline pattern that also converts the content. */
    PIPELINE_INBOUND_CONVERSION,
    /** Outbound iFlow of the pipeline pattern: reads the JMS queue and calls the receivers. */
    PIPELINE_OUTBOUND
}
