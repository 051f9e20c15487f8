/*
 * Records the outcome for one expected or unexpected message of a test run, with references to the
 * payloads and the comparison result. Its additionalData JSON uses the same format as Message and
 * is parsed with Message.deserializeAdditionalData, cached, and written back by
 * serializeAdditionalData. messageProperties and groupIdInt stay null until parseMessageProperties
 * and TestRun.calcResultsGroupIdIntegerRepresentation fill them.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.report.ReceivedReportEntryItem;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome for one expected (or unexpected) message of a test run.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"deserializedAdditionalData", "payloadEntry", "messageProperties"})
public class TestRunResult extends AbstractEntity {
    private String organizationId;
    private String testRunId;
    private String inboundMessageId;
    private String expectedMessageId;
    // Results sharing this value form one group, which
    // TestRun.calcResultsGroupIdIntegerRepresentation numbers into groupIdInt.
    private String groupId;
    private String orderNumber;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    private FileType messageType;
    private TestRunResultStatus resultStatus;
    private String receiverHash;
    private String externalId;
    private String externalMessageId;
    private String compareResultId;
    private String payloadId;
    private String inboundPayloadId;
    private String remotePayloadId;
    private String messageDataId;
    private Date receivingDate;
    private Long duration;
    private boolean hasConfidentialData;
    private boolean mplAttachment;
        private String additionalData;

    /**
     * A result keeps the same additional data as the message it was received as.
     */
    @JsonIgnore
    private transient Message.AdditionalData deserializedAdditionalData;

    // Null until TestRun.calcResultsGroupIdIntegerRepresentation runs over a list holding this
    // result.
    private transient Integer groupIdInt;

    /**
     * Sent to the client only where a controller loaded it for display (raw bytes cleared, text
     * kept in stringifiedPayload).
     */
    private BlobStoreEntry payloadEntry;

    // Null until parseMessageProperties is called; it is not filled while additionalData is being
    // parsed.
    private transient List<DynamicProperty> messageProperties;

    public void parseMessageProperties() {
        // Parses additionalData first when it is not cached, then reads its serialized dynamic
        // configuration as a list of DynamicProperty.
        this.messageProperties = readJsonList(getDeserializedAdditionalData().getSerializedDynamicConfiguration(), DynamicProperty.class);
    }
    
    /**
     * Reads the comparison result of a received message, stored (as JSON) in the blob store entry
     * referenced by {@link #compareResultId}.
     */
    public static ReceivedReportEntryItem deserializeCompareResult(byte[] serializedCompareResult) {
        // Null or zero-length input returns null instead of failing, so results without a stored
        // comparison give no report entry.
        if (serializedCompareResult == null || serializedCompareResult.length == 0) {
            return null;
        }
        try {
            return jsonMapper.readValue(serializedCompareResult, ReceivedReportEntryItem.class);
        } catch (IOException ex) {
            // Jackson's IOException is wrapped, with the original as its cause.
            throw new DataDeserializationException("Error occurred while deserializing comparison result", ex);
        }
    }

    public Message.AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // Uses Message's parser, so both types read the same JSON layout.
            deserializedAdditionalData = Message.deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clears the cache before storing the string so the next read parses the new value.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Writes back the Message.AdditionalData held by this result, parsing the current string
        // first when nothing is cached.
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

}
