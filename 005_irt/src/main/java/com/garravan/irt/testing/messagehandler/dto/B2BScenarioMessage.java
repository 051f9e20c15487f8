/*
 * Carries a B2B scenario message as a mutable, serializable data holder. It stores the recording
 * request, test run and inbound message ids directly as strings rather than deriving them from
 * related objects. Lombok generates the private fields, accessors and a toString that includes the
 * payload bytes.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@Getter
@ToString
public class B2BScenarioMessage implements ReceivedMessage, Serializable {

    private static final long serialVersionUID = 1L;

    ReceivedMessageType type;
    String messageId;
    String groupId;
    String outboundGroupId;
    String webAppId;
    Direction direction;
    String orderNum;
    Date remoteProcessingDate;
    String externalId;

    @Setter
    byte[] payload;
    B2BScenarioObjectData b2BScenarioObjectData;
    String recordingRequestId;
    String testRunId;
    String inboundMessageId;
    boolean unexpectedTestRunResult;
    boolean lastTestRunResult;
    String irtInsertedEntityId;

    /**
     * Stage is fixed at NONE. Unlike the CPI message, this class has no stage field to set.
     */
    @Override
    public MessageProcessingStage getStage() {
        return MessageProcessingStage.NONE;
    }

}
