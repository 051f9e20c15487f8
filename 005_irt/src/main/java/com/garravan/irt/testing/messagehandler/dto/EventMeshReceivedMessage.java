/*
 * Mutable, serializable carrier for a message received from the event mesh, with its routing ids,
 * payload bytes, direction and linked recording request or test run. It is built through the
 * Lombok builder or setters and read through the ReceivedMessage interface.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class EventMeshReceivedMessage implements ReceivedMessage, Serializable {

    private ReceivedMessageType type;
    private String groupId;
    private String irtInsertedEntityId;
    /**
     * Excluded from the generated toString, so logged output omits the raw bytes.
     */
    @ToString.Exclude
    private byte[] payload;
    private Direction direction;
    private RecordingRequest recordingRequest;
    private TestRun testRun;
    private String correlationId;
    private String topic;
    private String externalId;
    private String testRunId;
    private String inboundMessageId;
    private String recordingRequestId;
    private String orderNumber;
    private String messageProcessingLogId;

    /**
     * There is no stage field, so this is always NONE whatever the builder or setters were given.
     */
    @Override
    public MessageProcessingStage getStage() {
        return MessageProcessingStage.NONE;
    }
}
