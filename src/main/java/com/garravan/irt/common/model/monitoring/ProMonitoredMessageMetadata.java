/*
 * Adapter framework details of a PI/PO monitored message: its own id, the monitored message it
 * belongs to, message, reference and parent ids, scenario, status, timing, and the sender and
 * receiver parties, components and interface.
 */
package com.garravan.irt.common.model.monitoring;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * PI/PO adapter framework details of a monitored message.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ProMonitoredMessageMetadata implements Serializable {

    private String id;
    private String monitoredMessageId;
    private String messageId;
    private String referenceId;
    private String parentId;
    private String messageKey;
    private String scenarioId;
    private String status;
    private Date startTime;
    private Date endTime;
    private String senderParty;
    private String senderComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverComponent;
}
