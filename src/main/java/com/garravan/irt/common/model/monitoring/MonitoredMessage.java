/*
 * One collected message of a monitored integration object, linked through
 * integrationObjectMonitorId, with its message id, status, timing and payload reference.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message of a monitored integration object, as collected from the agent.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MonitoredMessage extends AbstractEntity {

    private String organizationId;
    private String agentId;
    private String integrationObjectMonitorId;
    private String messageId;
    private String status;
    private Date startTime;
    private Date endTime;
    /**
     * Blob store entry holding the downloaded payload of the message.
     */
    private String payloadId;
    /**
     * Adapter framework details kept as a separate object, which points back to this message
     * through its own monitoredMessageId.
     */
    private ProMonitoredMessageMetadata proMonitoredMessageMetadata;
}
