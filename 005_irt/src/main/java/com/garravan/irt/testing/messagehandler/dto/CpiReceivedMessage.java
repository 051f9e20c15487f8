/*
 * Carries one message received from CPI processing in a single mutable, serializable holder. It
 * combines routing ids, message processing log run-step details, split and multicast indexes,
 * trace properties and test-run linkage. Lombok generates the private fields, getters and setters.
 * Unlike the other received messages, stage is a settable field, so the generated getter serves as
 * getStage.
 */
package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Setter
@Getter
@ToString
public class CpiReceivedMessage implements ReceivedMessage, Serializable {

    private static final long serialVersionUID = 1L;

    ReceivedMessageType type;
    String messageId;
    String groupId;
    String outboundGroupId;
    String webAppId;
    Direction direction;
    MessageProcessingStage stage;
    String orderNum;
    Date remoteProcessingDate;
    String messageProcessingLogId;
    String runId;
    String modelStepId;
    String stepName;
    int childCount;
    String branchId;
    String activity;
    /**
     * These indexes are boxed, so they can be null, while childCount as a plain int defaults to
     * zero.
     */
    Integer splitIndex;
    Integer multicastIndex;
    String garravanSplitIndex;
    String garravanMulticastIndex;
    boolean relatesToFirstMpl;
    String externalId;
    boolean mplAttachment;
    boolean groupCanHaveMplAttachments;
    String iflowTechnicalName;

    /**
     * The payload is left out of the generated toString, so logging a message never prints its raw
     * bytes.
     */
    @Setter
    @ToString.Exclude
    byte[] payload;
    List<RunStepProperty> traceMessageProperties;
    String recordingRequestId;
    String firstModelStepIdOfSenderScenario;
    String testRunId;
    String inboundMessageId;
    boolean unexpectedTestRunResult;
    boolean lastTestRunResult;
    String sapApplicationId;
    String irtInsertedEntityId;
    MessageProcessingLogRunStep recordedRunStep;

}
