/*
 * Carries a message received through API management: payload, headers, direction and the related
 * recording request, test run and inbound message objects. Lombok generates the private fields,
 * getters, setters and toString, while the ReceivedMessage id getters below derive each id from
 * the held object instead of storing it.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class ApiManagementReceivedMessage implements ReceivedMessage, Serializable {

    ReceivedMessageType type;
    String groupId;
    String irtInsertedEntityId;
    byte[] payload;
    Map<String, String> headers;
    Direction direction;
    RecordingRequest recordingRequest;
    TestRun testRun;
    Message inboundMessage;

    /**
     * Returns null until a recording request is set. The test run and inbound message getters
     * follow the same rule, so callers must expect null ids.
     */
    @Override
    public String getRecordingRequestId() {
        return this.recordingRequest != null ? this.recordingRequest.getId() : null;
    }

    @Override
    public String getTestRunId() {
        return this.testRun != null ? this.testRun.getId() : null;
    }

    @Override
    public String getInboundMessageId() {
        return this.inboundMessage != null ? this.inboundMessage.getId() : null;
    }

    /**
     * Stage is fixed at NONE for every instance.
     */
    @Override
    public MessageProcessingStage getStage() {
        return MessageProcessingStage.NONE;
    }

}
