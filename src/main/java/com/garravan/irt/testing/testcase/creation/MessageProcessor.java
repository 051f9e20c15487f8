/*
 * Builds Message models from uploaded message DTOs and stores them later. prepareMessage does the
 * common work for both directions: it checks the payload, fills ids, types, dates and additional
 * data, adds platform-specific fields, and derives title and order number. It also wraps a copy of
 * the payload in a compressed payload entry and records the raw bytes in the caller's
 * messageIdToPayload map. processInboundMessage additionally reads message and partner values from
 * those bytes. Nothing reaches the database until persistPreparedMessages, which writes each
 * payload entry, then message data, then the message.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.DocumentHelper;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.testing.testcase.creation.dto.AbstractUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.CpiIFlowUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.ProUploadedMessageDto;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Turns uploaded messages into {@link Message} models of a manual test case creation. Messages are
 * prepared in memory first (ids, payload entries and payload bytes in messageIdToPayload), so
 * groups can be filtered and order numbers calculated before {@link #persistPreparedMessages}
 * stores the kept ones.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageProcessor {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDataService messageDataService;

    /**
     * Inbound messages also get message and partner values extracted with the given expressions.
     * The manual B2B flow later replaces blank or DEFAULT results with values from the B2B
     * parameters.
     */
    public Message processInboundMessage(
        Agent agent,
        AbstractUploadedMessageDto uploadedMessageDto,
        String inboundGroupId,
        boolean testWithAggregator,
        IntegrationObject agentIntegrationObject,
        TrackedObject agentTrackedObject,
        UserShortInfo currentUser,
        String messageExpression,
        String partnerExpression,
        Map<String, byte[]> messageIdToPayload
    ) {
        Message message = prepareMessage(
            agent, uploadedMessageDto, Direction.INBOUND, inboundGroupId, null, agentIntegrationObject, agentTrackedObject, currentUser, messageIdToPayload
        );
        // Read from the map rather than the payload entry, because the map holds the bytes as
        // uploaded, while the entry's payload went through compressSuppressingIOException.
        byte[] payload = messageIdToPayload.get(message.getId());
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setMessage(DocumentHelper.extractMessageValueFromPayload(message.getMessageType(), messageExpression, payload));
        additionalData.setPartner(DocumentHelper.extractPartnerValueFromPayload(message.getMessageType(), partnerExpression, payload));
        // testWithAggregator only affects logging here; the message is built the same either way.
        if (testWithAggregator) {
            log.debug("Inbound message {} of group {} is uploaded for testing with aggregator", message.getId(), inboundGroupId);
        }
        // Writes the extracted message and partner back into the serialised additional data.
        message.serializeAdditionalData();
        return message;
    }

    /**
     * Same preparation as inbound, plus an outbound group id. No message or partner extraction is
     * done for outbound messages.
     */
    public Message processOutboundMessage(
        Agent agent,
        AbstractUploadedMessageDto uploadedMessageDto,
        String inboundGroupId,
        boolean testWithAggregator,
        String outboundGroupId,
        IntegrationObject agentIntegrationObject,
        TrackedObject agentTrackedObject,
        UserShortInfo currentUser,
        Map<String, byte[]> messageIdToPayload
    ) {
        Message message = prepareMessage(
            agent, uploadedMessageDto, Direction.OUTBOUND, inboundGroupId, outboundGroupId, agentIntegrationObject, agentTrackedObject, currentUser, messageIdToPayload
        );
        if (testWithAggregator) {
            log.debug("Outbound message {} of group {} is uploaded for testing with aggregator", message.getId(), inboundGroupId);
        }
        message.serializeAdditionalData();
        return message;
    }

    /**
     * Inserts the payload entries, message data and messages of every group, inbound messages
     * first.
     */
    public void persistPreparedMessages(Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages) {
        // Always batch mode, whatever mode the caller runs in.
        boolean batchMode = true;
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : filteredGroupedMessages.values()) {
            // Within each group, inbound messages are inserted before its outbound ones. Groups
            // follow the map's iteration order.
            for (Message inboundMessage : messageGroup.getLeft()) {
                persistMessage(inboundMessage, batchMode);
            }
            for (List<Message> outboundMessages : messageGroup.getRight().values()) {
                for (Message outboundMessage : outboundMessages) {
                    persistMessage(outboundMessage, batchMode);
                }
            }
        }
    }

    private void persistMessage(Message message, boolean batchMode) {
        // The payload entry is inserted first and its id copied onto the message, so the message
        // row points at a stored entry.
        if (message.getPayloadEntry() != null) {
            blobStoreEntryDao.insert(message.getPayloadEntry(), batchMode);
            message.setPayloadId(message.getPayloadEntry().getId());
        }
        // Serialised again so that changes made to the additional data after preparation, such as
        // filled-in message or partner, are part of what message data and the message row store.
        message.serializeAdditionalData();
        // Message data is written before the message itself, both with the same batch flag.
        messageDataService.insertOrUpdateByMessageAdditionalData(message, batchMode);
        messageDao.insert(message, batchMode);
    }

    private Message prepareMessage(
        Agent agent,
        AbstractUploadedMessageDto uploadedMessageDto,
        Direction direction,
        String inboundGroupId,
        String outboundGroupId,
        IntegrationObject agentIntegrationObject,
        TrackedObject agentTrackedObject,
        UserShortInfo currentUser,
        Map<String, byte[]> messageIdToPayload
    ) {
        // A missing DTO payload or missing bytes stops the upload; the error names the direction
        // and the file name.
        if (uploadedMessageDto.getPayload() == null || uploadedMessageDto.getPayload().getBytes() == null) {
            throw new ApplicationException(String.format("Payload is missing for %s message %s", direction, uploadedMessageDto.getPayloadFilename()));
        }
        byte[] payload = uploadedMessageDto.getPayload().getBytes();

        Message message = new Message();
        // Ids are random UUIDs assigned before anything is stored, so callers can key maps such as
        // messageIdToPayload by message id during preparation.
        message.setId(UUID.randomUUID().toString());
        message.setOrganizationId(currentUser.getOrganizationId());
        message.setGroupId(inboundGroupId);
        message.setOutboundGroupId(outboundGroupId);
        message.setDirection(direction);
        message.setObjectType(agentIntegrationObject.getObjectType());
        message.setMessageType(DocumentHelper.identifyFileType(payload));
        // The upload's processing date is used only when both the raw value and its parsed Date
        // are present. Otherwise the preparation time is used.
        message.setCreationDate(uploadedMessageDto.getProcessingDate() != null && uploadedMessageDto.getProcessingDateAsDate() != null
            ? uploadedMessageDto.getProcessingDateAsDate()
            : new Date());
        message.setCreatedBy(currentUser.getName());
        // A null agent means no confidential data. The flag is copied onto the payload entry
        // below.
        message.setHasConfidentialData(agent != null && agent.isHasConfidentialData());
        // Default stage; fillProData replaces it for PRO uploads.
        message.setStage(MessageProcessingStage.NONE);

        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(agentIntegrationObject.getPlatform());
        additionalData.setSerializedDynamicConfiguration(readDynamicConfiguration(uploadedMessageDto.getDynamicConfiguration()));
        // Decided by the agent integration object's type, so every message of a B2B scenario
        // upload carries the flag.
        additionalData.setRelatedToB2bScenario(agentIntegrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO);
        if (agentTrackedObject != null) {
            additionalData.setIflowTechnicalName(agentTrackedObject.getName());
        }

        // Only these two DTO subtypes get platform-specific fields; any other subtype keeps just
        // the common ones.
        if (uploadedMessageDto instanceof ProUploadedMessageDto proUploadedMessageDto) {
            fillProData(message, additionalData, proUploadedMessageDto);
        } else if (uploadedMessageDto instanceof CpiIFlowUploadedMessageDto cpiUploadedMessageDto) {
            fillCpiData(additionalData, cpiUploadedMessageDto);
        }

        // Falls back to the agent object's title when the additional data yields a blank title. It
        // runs after fillProData or fillCpiData, so their fields are already in the additional
        // data it reads.
        message.setTitle(StringUtils.defaultIfBlank(Message.buildTitleFromAdditionalData(additionalData), agentIntegrationObject.getTitle()));
        // Set after the id, because resolveOrderNumber may fall back to the message id.
        message.setOrderNumber(resolveOrderNumber(uploadedMessageDto, message));

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(currentUser.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setCreatedBy(currentUser.getName());
        // The entry gets its own copy of the bytes, so whatever happens to the entry's payload,
        // the array kept in messageIdToPayload stays the uploaded one.
        payloadEntry.setPayload(Arrays.copyOf(payload, payload.length));
        // Prefixing "/" makes a title without any slash come back whole. For example, "dir/in.xml"
        // gives "in.xml", and "in.xml" stays "in.xml".
        payloadEntry.getDeserializedAdditionalData().setName(StringUtils.substringAfterLast("/" + uploadedMessageDto.getPayload().getTitle(), "/"));
        payloadEntry.getDeserializedAdditionalData().setFileType(message.getMessageType());
        payloadEntry.getDeserializedAdditionalData().setEncoding(uploadedMessageDto.getPayload().getEncoding());
        payloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        payloadEntry.serializeAdditionalData();
        payloadEntry.compressSuppressingIOException();
        message.setPayloadEntry(payloadEntry);
        // the id is known before insertion, so groups with a payload are kept by the filtering
        message.setPayloadId(payloadEntry.getId());

        // Raw uploaded bytes keyed by the new message id, for callers that read the payload before
        // persistence.
        messageIdToPayload.put(message.getId(), payload);
        return message;
    }

    /**
     * Sender, receiver and interface come straight from the DTO. An uploaded stage number must
     * equal some MessageProcessingStage's stage number, or the upload fails. Without one, inbound
     * messages get BEFORE_SENDER_MAPPING and outbound ones AFTER_RESULT_MAPPING.
     */
    private void fillProData(Message message, Message.AdditionalData additionalData, ProUploadedMessageDto proUploadedMessageDto) {
        additionalData.setFrom(new CommunicationComponentID(proUploadedMessageDto.getSenderParty(), proUploadedMessageDto.getSenderService()));
        additionalData.setTo(new CommunicationComponentID(proUploadedMessageDto.getReceiverParty(), proUploadedMessageDto.getReceiverService()));
        additionalData.setInterfaceInfo(new DesignObjectID(proUploadedMessageDto.getInterfaceName(), proUploadedMessageDto.getInterfaceNamespace(), null));
        message.setProcessingType(proUploadedMessageDto.getProcessingType());
        if (proUploadedMessageDto.getStage() != null) {
            message.setStage(Arrays.stream(MessageProcessingStage.values())
                .filter(stage -> stage.getStageNumber() == proUploadedMessageDto.getStage())
                .findFirst()
                .orElseThrow(() -> new ApplicationException("Unknown message processing stage: " + proUploadedMessageDto.getStage())));
        } else {
            message.setStage(message.getDirection() == Direction.INBOUND ? MessageProcessingStage.BEFORE_SENDER_MAPPING : MessageProcessingStage.AFTER_RESULT_MAPPING);
        }
    }

    /**
     * Copies the CPI step identification as is, with no checks or defaults.
     */
    private void fillCpiData(Message.AdditionalData additionalData, CpiIFlowUploadedMessageDto cpiUploadedMessageDto) {
        additionalData.setModelStepId(cpiUploadedMessageDto.getModelStepId());
        additionalData.setChildCount(cpiUploadedMessageDto.getChildCount());
        additionalData.setBranchId(cpiUploadedMessageDto.getBranchId());
        additionalData.setActivity(cpiUploadedMessageDto.getActivity());
        additionalData.setSplitIndex(cpiUploadedMessageDto.getSplitIndex());
        additionalData.setMulticastIndex(cpiUploadedMessageDto.getMulticastIndex());
        additionalData.setGarravanSplitIndex(cpiUploadedMessageDto.getGarravanSplitIndex());
        additionalData.setGarravanMulticastIndex(cpiUploadedMessageDto.getGarravanMulticastIndex());
    }

    /**
     * The uploaded order number wins; otherwise the payload file name without extension is used,
     * which is unique within one upload (e.g. "in-42.xml" gives "in-42").
     */
    private String resolveOrderNumber(AbstractUploadedMessageDto uploadedMessageDto, Message message) {
        if (StringUtils.isNotBlank(uploadedMessageDto.getOrderNumber())) {
            return uploadedMessageDto.getOrderNumber();
        }
        // Example: title "upload/in-42.xml" gives file name "in-42.xml" and base name "in-42". A
        // name without a dot is kept whole, and a title like ".xml" gives a blank base name, so
        // the message id is used instead. A blank uploaded order number counts as missing.
        String fileName = StringUtils.substringAfterLast("/" + uploadedMessageDto.getPayload().getTitle(), "/");
        String baseName = StringUtils.substringBeforeLast(fileName, ".");
        return StringUtils.defaultIfBlank(baseName, message.getId());
    }

    /**
     * Null, missing or empty dynamic configuration yields null. Otherwise ByteArray.getString is
     * tried first, and on IOException the bytes are decoded as UTF-8.
     */
    private String readDynamicConfiguration(ByteArray dynamicConfiguration) {
        if (dynamicConfiguration == null || dynamicConfiguration.getBytes() == null || dynamicConfiguration.getBytes().length == 0) {
            return null;
        }
        try {
            return dynamicConfiguration.getString();
        } catch (IOException ex) {
            return new String(dynamicConfiguration.getBytes(), StandardCharsets.UTF_8);
        }
    }
}
