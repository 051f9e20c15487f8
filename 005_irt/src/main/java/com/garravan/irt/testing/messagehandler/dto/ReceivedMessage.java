/*
 * Read view of an incoming message used by handling code. Its single setter records the id of the
 * entity inserted for it.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

public interface ReceivedMessage {

    ReceivedMessageType getType();

    String getRecordingRequestId();

    String getTestRunId();

    String getGroupId();

    String getInboundMessageId();

    MessageProcessingStage getStage();

    byte[] getPayload();

    Direction getDirection();

    void setIrtInsertedEntityId(String irtInsertedEntityId);
}
