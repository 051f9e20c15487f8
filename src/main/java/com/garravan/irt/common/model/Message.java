/*
 * Models a recorded message of a test case, along with helpers that group, number, hash and title
 * messages. Message-specific details sit in a JSON additionalData string that is parsed lazily
 * into AdditionalData. Property lists, hashes and titles are all derived from that parsed object,
 * and serializeAdditionalData writes edits back. The static helpers work on lists of loaded
 * messages: calcMessageGroupIdIntegerRepresentation fills the transient group numbers, and
 * splitMessagesByGroup separates inbound from outbound messages per group. buildMessageData copies
 * the searchable fields into a separate MessageData row.
 */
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
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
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

    // Cache of the parsed additionalData; it is rebuilt on first access after setAdditionalData
    // clears it, and JsonIgnore keeps it out of JSON.
    @JsonIgnore
    private transient AdditionalData deserializedAdditionalData;

    /**
     * Sequential number of the group among the loaded messages; filled by
     * {@link #calcMessageGroupIdIntegerRepresentation(List)}, not persisted.
     */
    private transient Integer groupIdInt;
    // Number of the outbound group within its group; it stays null for messages without an
    // outboundGroupId.
    private transient Integer outboundGroupIdInt;

    /**
     * Sent to the client only where a controller loaded it for display (raw bytes cleared, text
     * kept in stringifiedPayload).
     */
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
        // Replaces the list on every call with a fresh parse of the serialized dynamic
        // configuration; nothing updates it when additionalData changes later.
        this.messageProperties = readJsonList(getDeserializedAdditionalData().getSerializedDynamicConfiguration(), DynamicProperty.class);
    }

    public void parseTraceMessageProperties() {
        // Like parseMessageProperties, the result is a snapshot and has to be parsed again after
        // the JSON changes.
        this.traceMessageProperties = readJsonList(getDeserializedAdditionalData().getSerializedTraceMessageProperties(), RunStepProperty.class);
    }

    /**
     * @return name to value of the trace message properties; later duplicates win
     */
    public Map<String, String> extractTraceMessageHeaderPropertiesAsMap() {
        // LinkedHashMap keeps each name in the position of its first insertion, but a repeated
        // name takes the later value: [a=1, b=2, a=3] gives {a=3, b=2}.
        Map<String, String> properties = new LinkedHashMap<>();
        // Reads the JSON afresh instead of using traceMessageProperties, so it works whether or
        // not parseTraceMessageProperties has run.
        for (RunStepProperty property : readJsonList(getDeserializedAdditionalData().getSerializedTraceMessageProperties(), RunStepProperty.class)) {
            // Null entries and properties without a name are skipped, while a null value is kept
            // under its name.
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
        // Each missing part is passed as null instead of being dereferenced, so a message without
        // from, to or interface info still gets a hash; the stage is not part of this hash.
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
        // Numbers are assigned by map size, so the first new group gets 1 and the next gets 2;
        // outboundGroupIdToInt keeps a separate counter for each group.
        Map<String, Integer> groupIdToInt = new HashMap<>();
        Map<String, Map<String, Integer>> outboundGroupIdToInt = new HashMap<>();
        for (Message message : messages) {
            // computeIfAbsent evaluates size()+1 only for a new key, before that key is inserted.
            // Groups A, B, A, C give 1, 2, 1, 3. A null groupId is a valid HashMap key and gets a
            // number like any other.
            message.setGroupIdInt(groupIdToInt.computeIfAbsent(message.getGroupId(), key -> groupIdToInt.size() + 1));
            if (message.getOutboundGroupId() != null) {
                // Outbound numbering restarts at 1 in each group: outbound ids X and Y in group A,
                // and X in group B, give 1, 2 and 1.
                Map<String, Integer> outboundGroups = outboundGroupIdToInt.computeIfAbsent(message.getGroupId(), key -> new HashMap<>());
                message.setOutboundGroupIdInt(outboundGroups.computeIfAbsent(message.getOutboundGroupId(), key -> outboundGroups.size() + 1));
            }
        }
    }

    /**
     * @return group id to (inbound messages, outbound messages), groups in order of first appearance
     */
    public static Map<String, MutablePair<List<Message>, List<Message>>> splitMessagesByGroup(List<Message> messages) {
        // LinkedHashMap keeps the groups in order of first appearance; a null list throws
        // NullPointerException here, unlike in calcMessageGroupIdIntegerRepresentation.
        Map<String, MutablePair<List<Message>, List<Message>>> groupIdToMessages = new LinkedHashMap<>();
        for (Message message : messages) {
            MutablePair<List<Message>, List<Message>> inboundToOutbound = groupIdToMessages.computeIfAbsent(
                message.getGroupId(), key -> MutablePair.of(new ArrayList<>(), new ArrayList<>())
            );
            // Anything not INBOUND, including a null direction, goes to the outbound side.
            if (message.getDirection() == Direction.INBOUND) {
                inboundToOutbound.getLeft().add(message);
            } else {
                inboundToOutbound.getRight().add(message);
            }
        }
        return groupIdToMessages;
    }
    
    /**
     * Title of a message built from its additional data, the same way the message handlers set
     * it: the run step name (CPI), else the topic (Event Mesh), else "receiver component -
     * interface name" (PI/PO), else the external id.
     */
    public static String buildTitleFromAdditionalData(AdditionalData data) {
        if (data == null) {
            return null;
        }
        // Each source is used only when it is not blank, so an empty step name falls through to
        // the topic.
        if (StringUtils.isNotBlank(data.getStepName())) {
            return data.getStepName();
        }
        if (StringUtils.isNotBlank(data.getTopicName())) {
            return data.getTopicName();
        }
        String interfaceName = data.getInterfaceInfo() == null ? null : data.getInterfaceInfo().getName();
        if (StringUtils.isNotBlank(interfaceName)) {
            String receiverComponent = data.getTo() == null ? null : data.getTo().getComponentID();
            // Receiver component C1 and interface SI_Order give "C1 - SI_Order"; without a
            // receiver component, the result is just "SI_Order".
            return StringUtils.isBlank(receiverComponent) ? interfaceName : receiverComponent + " - " + interfaceName;
        }
        // This can still be null when no external id was stored.
        return data.getExternalId();
    }

    /**
     * @return the receiver hash ({@link #buildHash(Message)}) joined with the processing stage
     */
    public String buildHashAndStage() {
        // A null stage appears as the text null, so the result ends in "|null".
        return buildHash(this) + "|" + stage;
    }

    @JsonIgnore
    public Message getSelf() {
        return this;
    }

    public AdditionalData getDeserializedAdditionalData() {
        // Parsed once and cached; edits to the returned object stay in memory until
        // serializeAdditionalData runs.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache first means the next read parses the new string.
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
        // Static, so raw JSON can be parsed without a Message instance.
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
        /**
         * JSON list of DynamicProperty, read by parseMessageProperties.
         */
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
        /**
         * JSON list of RunStepProperty, read by parseTraceMessageProperties and by
         * extractTraceMessageHeaderPropertiesAsMap.
         */
        private String serializedTraceMessageProperties;
        private String errorMessage;
        private String messageProcessingLogId;
        private String runId;
        private String stepName;
        private boolean relatesToFirstMpl;
        private String firstModelStepIdOfSenderScenario;
        private String topicName;
        private String sapApplicationId;
        private String afdStatus;
        /**
         * Starts empty, not null.
         */
        private List<String> externalMessageIds = new ArrayList<>();
        private boolean interfaceShouldBeMappedManually;
        private boolean relatedToB2bScenario;

        /**
         * @return a new message_data row (with a fresh id) holding the searchable position and
         * party fields of this additional data
         */
        public MessageData buildMessageData() {
            MessageData messageData = new MessageData();
            // Every call makes a new random id, so two calls give two distinct rows for the same
            // data; organizationId is left unset here.
            messageData.setId(UUID.randomUUID().toString());
            messageData.setModelStepId(modelStepId);
            messageData.setActivity(activity);
            messageData.setBranchId(branchId);
            messageData.setSplitIndex(splitIndex);
            messageData.setMulticastIndex(multicastIndex);
            messageData.setGarravanSplitIndex(garravanSplitIndex);
            messageData.setGarravanMulticastIndex(garravanMulticastIndex);
            messageData.setChildCount(childCount);
            messageData.setRelatesToFirstMpl(relatesToFirstMpl);
            // The party and interface columns stay null when the matching part is absent.
            if (from != null) {
                messageData.setFromParty(from.getPartyID());
                messageData.setFromComponent(from.getComponentID());
            }
            if (interfaceInfo != null) {
                messageData.setInterfaceName(interfaceInfo.getName());
                messageData.setInterfaceNamespace(interfaceInfo.getNamespace());
            }
            if (to != null) {
                messageData.setToParty(to.getPartyID());
                messageData.setToComponent(to.getComponentID());
            }
            return messageData;
        }
    }
}
