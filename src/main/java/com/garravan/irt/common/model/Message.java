package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.HashBuilder;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.MutablePair;

/**
 * A recorded or uploaded message of a test case: an inbound message sent to the tested object or
 * an outbound message it produced. Messages of one processing share a groupId.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"payloadEntry", "deserializedAdditionalData", "messageProperties", "traceMessageProperties"})
public class Message extends AbstractEntity {

    private String organizationId;
    private String testCaseId;
    private String recordingRequestId;
    private String groupId;
    private String outboundGroupId;
    private String orderNumber;
    private String title;
    private IntegrationObjectType objectType;
    private Direction direction;
    private MessageProcessingStage stage;
    private ProcessingType processingType;
    private FileType messageType;
    private Date creationDate;
    private String createdBy;
    private String payloadId;
    private String remotePayloadId;
    private String messageDataId;
    private String externalId;
    private boolean hasConfidentialData;
    private boolean mplAttachment;
        private String additionalData;

    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * Sequential number of the group among the loaded messages; filled by
     * {@link #calcMessageGroupIdIntegerRepresentation(List)}, not persisted.
     */
    private transient Integer groupIdInt;
    private transient Integer outboundGroupIdInt;

    @JsonIgnore
    private BlobStoreEntry payloadEntry;

    /**
     * Parsed from the serialized dynamic configuration by {@link #parseMessageProperties()}.
     */
    private transient List<DynamicProperty> messageProperties;

    /**
     * Parsed from the serialized trace message properties by {@link #parseTraceMessageProperties()}.
     */
    @JsonIgnore
    private transient List<RunStepProperty> traceMessageProperties;

    public void parseMessageProperties() {
        this.messageProperties = readJsonList(getDeserializedAdditionalData().getSerializedDynamicConfiguration(), DynamicProperty.class);
    }

    public void parseTraceMessageProperties() {
        this.traceMessageProperties = readJsonList(getDeserializedAdditionalData().getSerializedTraceMessageProperties(), RunStepProperty.class);
    }

    /**
     * @return name to value of the trace message properties; later duplicates win
     */
    public Map<String, String> extractTraceMessageHeaderPropertiesAsMap() {
        Map<String, String> properties = new LinkedHashMap<>();
        for (RunStepProperty property : readJsonList(getDeserializedAdditionalData().getSerializedTraceMessageProperties(), RunStepProperty.class)) {
            if (property != null && property.getName() != null) {
                properties.put(property.getName(), property.getValue());
            }
        }
        return properties;
    }

    /**
     * Hash identifying the receiver side of an outbound message: sender, receiver and interface.
     */
    public static String buildHash(Message message) {
        AdditionalData data = message.getDeserializedAdditionalData();
        return HashBuilder.init()
            .append(data.getFrom() == null ? null : data.getFrom().getPartyID())
            .append(data.getFrom() == null ? null : data.getFrom().getComponentID())
            .append(data.getTo() == null ? null : data.getTo().getPartyID())
            .append(data.getTo() == null ? null : data.getTo().getComponentID())
            .append(data.getInterfaceInfo() == null ? null : data.getInterfaceInfo().getName())
            .append(data.getInterfaceInfo() == null ? null : data.getInterfaceInfo().getNamespace())
            .build();
    }

    /**
     * Numbers the groups of the given messages 1, 2, 3... in order of first appearance, and the
     * outbound groups inside each group the same way.
     */
    public static void calcMessageGroupIdIntegerRepresentation(List<Message> messages) {
        if (messages == null) {
            return;
        }
        Map<String, Integer> groupIdToInt = new HashMap<>();
        Map<String, Map<String, Integer>> outboundGroupIdToInt = new HashMap<>();
        for (Message message : messages) {
            message.setGroupIdInt(groupIdToInt.computeIfAbsent(message.getGroupId(), key -> groupIdToInt.size() + 1));
            if (message.getOutboundGroupId() != null) {
                Map<String, Integer> outboundGroups = outboundGroupIdToInt.computeIfAbsent(message.getGroupId(), key -> new HashMap<>());
                message.setOutboundGroupIdInt(outboundGroups.computeIfAbsent(message.getOutboundGroupId(), key -> outboundGroups.size() + 1));
            }
        }
    }

    /**
     * @return group id to (inbound messages, outbound messages), groups in order of first appearance
     */
    public static Map<String, MutablePair<List<Message>, List<Message>>> splitMessagesByGroup(List<Message> messages) {
        Map<String, MutablePair<List<Message>, List<Message>>> groupIdToMessages = new LinkedHashMap<>();
        for (Message message : messages) {
            MutablePair<List<Message>, List<Message>> inboundToOutbound = groupIdToMessages.computeIfAbsent(
                message.getGroupId(), key -> MutablePair.of(new ArrayList<>(), new ArrayList<>())
            );
            if (message.getDirection() == Direction.INBOUND) {
                inboundToOutbound.getLeft().add(message);
            } else {
                inboundToOutbound.getRight().add(message);
            }
        }
        return groupIdToMessages;
    }
    
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the (possibly changed) deserialized additional data back into the JSON column.
     */
    public void serializeAdditionalData() {
        this.additionalData = writeJson(getDeserializedAdditionalData());
    }

    public static AdditionalData deserializeAdditionalData(String additionalData) {
        return readJson(additionalData, AdditionalData.class, AdditionalData::new);
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {
        private Platform sourceSystemPlatform;
        private String externalId;
        private String message;
        private String partner;
        private String contentType;
        private String refToMessageId;
        private String correlationId;
        private CommunicationComponentID from;
        private CommunicationComponentID to;
        private DesignObjectID interfaceInfo;
        private String serializedDynamicConfiguration;
        private String modelStepId;
        private Integer childCount;
        private String branchId;
        private String activity;
        private Integer splitIndex;
        private Integer multicastIndex;
        private String garravanSplitIndex;
        private String garravanMulticastIndex;
        private String iflowTechnicalName;
        private String serializedTraceMessageProperties;
        private String errorMessage;
    }
}
