/*
 * Edits stored test case messages and the rows linked to them: blob store entries holding
 * payloads, message data, test run results and their message run links. Every public change runs
 * in one Spring transaction and calls the DAOs with batch mode off. Message metadata lives in
 * serialized additional data. Updates therefore deserialize it, change fields, serialize it back,
 * and then store the message data and the message row. Group deletion and group copying both start
 * from the same group lookup, which fails when the group has no messages.
 */
package com.garravan.irt.testing.testcase.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.response.DeleteMessagesResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.testcase.message.dto.CopyMessagesRequest;
import com.garravan.irt.testing.testcase.message.dto.DeleteMessagesRequest;
import com.garravan.irt.testing.testcase.message.dto.UpdateInterfaceMetadataRequest;
import com.garravan.irt.testing.testcase.message.dto.UpdateMessageRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Changes stored test case messages: deletion and copying of whole message groups, payload and
 * property updates, and the interface metadata (PRO parties/interface, CPI run step position).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageService {

    /**
     * Used only to write and reformat the JSON of message properties in updateMessage.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final MessageDao messageDao;
    private final MessageDataDao messageDataDao;
    private final MessageDataService messageDataService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TestRunResultDao testRunResultDao;
    private final MessageRunDao messageRunDao;
    private final TestCaseDao testCaseDao;

    /**
     * Deletes all messages of the group with their payloads and message data. Test run results that
     * expected one of these messages are deleted too when requested; either way the ids of their
     * test runs are returned, since those reports refer to the deleted messages.
     */
    @Transactional
    public DeleteMessagesResponse removeMessagesByGroupId(DeleteMessagesRequest request, String organizationId) {
        log.debug("#removeMessagesByGroupId(DeleteMessagesRequest request, String organizationId): {}, {}", request, organizationId);
        if (StringUtils.isBlank(request.getGroupId())) {
            throw new ApplicationException("Group id must be defined");
        }
        // Held in a local so that every DAO call of this method passes the same mode.
        boolean batchMode = false;
        // Throws when the group has no messages, so no response is built for an unknown group.
        List<Message> messages = findMessagesOfGroup(request.getGroupId(), organizationId);
        List<String> messageIds = Utils.getValuesList(messages, AbstractEntity::getId);

        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
        testRunResultSearchCriteria.setExpectedMessageIds(messageIds);
        // Finds the results, in any test run of the organization, whose expected message is one of
        // the group's messages.
        List<TestRunResult> relatedTestRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);

        DeleteMessagesResponse response = new DeleteMessagesResponse();
        // Run ids are collected before anything is deleted, so they are returned whether or not
        // the results themselves get removed.
        response.setTestRunIdsForReportRebuilding(new ArrayList<>(Utils.getValuesSetWithTheSameOrder(relatedTestRunResults, TestRunResult::getTestRunId)));

        if (request.isDeleteRelatedTestRunResults() && !relatedTestRunResults.isEmpty()) {
            List<String> testRunResultIds = Utils.getValuesList(relatedTestRunResults, AbstractEntity::getId);
            // Each result adds up to two blob ids; e.g. a result with payload p1 and no compare
            // result adds only p1.
            List<String> blobIds = new ArrayList<>();
            for (TestRunResult testRunResult : relatedTestRunResults) {
                if (testRunResult.getPayloadId() != null) {
                    blobIds.add(testRunResult.getPayloadId());
                }
                if (testRunResult.getCompareResultId() != null) {
                    blobIds.add(testRunResult.getCompareResultId());
                }
            }
            // The links to message runs go first, then the results they point to, then the
            // results' message data and blobs.
            messageRunDao.deleteLinksBetweenMessageRunAndTestRunResultByTestRunResultIds(testRunResultIds, batchMode);
            testRunResultDao.deleteByIds(testRunResultIds, batchMode);
            // Results without message data are dropped by nonNullValues, so only real ids reach
            // the delete.
            messageDataDao.deleteByIds(nonNullValues(relatedTestRunResults, TestRunResult::getMessageDataId), batchMode);
            blobStoreEntryDao.deleteByIds(blobIds, batchMode);
        }

        // Message rows go before the message data and payload entries they refer to.
        messageDao.deleteByIds(messageIds, batchMode);
        messageDataDao.deleteByIds(nonNullValues(messages, Message::getMessageDataId), batchMode);
        blobStoreEntryDao.deleteByIds(nonNullValues(messages, Message::getPayloadId), batchMode);
        log.debug("{} messages of group {} were deleted", messages.size(), request.getGroupId());
        return response;
    }

    /**
     * Copies every message of the group (with its own payload copy and message data) into each of
     * the given test cases. Each copy gets new group ids, so the copies form separate groups.
     */
    @Transactional
    public void copyMessagesByGroupIdToTestCases(CopyMessagesRequest request, String organizationId) {
        log.debug("#copyMessagesByGroupIdToTestCases(CopyMessagesRequest request, String organizationId): {}, {}", request, organizationId);
        if (StringUtils.isBlank(request.getGroupId()) || CollectionUtils.isEmpty(request.getTestCaseIds())) {
            throw new ApplicationException("Group id and test case ids must be defined");
        }
        boolean batchMode = false;
        // Loaded once; the same source messages are copied into every target test case.
        List<Message> messages = findMessagesOfGroup(request.getGroupId(), organizationId);

        for (String testCaseId : request.getTestCaseIds()) {
            // Checked per target inside the loop, so copies for earlier targets are already
            // written in the transaction when a later id isn't found.
            TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
            if (testCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found", testCaseId));
            }
            // One new group id per target test case, so each target gets its own group.
            String newGroupId = UUID.randomUUID().toString();
            // Reset for each target, so messages that shared an outbound group id still share a
            // new one within that copy; e.g. old ids A, A, B become two new ids, with the first
            // two messages sharing one.
            Map<String, String> oldOutboundGroupIdToNew = new HashMap<>();
            for (Message message : messages) {
                Message copy = copyMessage(message, batchMode);
                copy.setTestCaseId(testCaseId);
                // The copy belongs to the target test case, not to the recording the source came
                // from.
                copy.setRecordingRequestId(null);
                copy.setGroupId(newGroupId);
                if (message.getOutboundGroupId() != null) {
                    copy.setOutboundGroupId(oldOutboundGroupIdToNew.computeIfAbsent(message.getOutboundGroupId(), key -> UUID.randomUUID().toString()));
                }
                // A copy is confidential if either the source message or the target test case is.
                copy.setHasConfidentialData(message.isHasConfidentialData() || testCase.isHasConfidentialData());
                // Message data is written from the copy's additional data before the message row
                // is inserted.
                messageDataService.insertOrUpdateByMessageAdditionalData(copy, batchMode);
                messageDao.insert(copy, batchMode);
            }
        }
    }

    /**
     * Sets the PRO sender/receiver and interface of the message, or of all messages of its test
     * case (or recording request) that have the same direction, stage and the same old parties
     * and interface. Only the values given in the request are changed.
     */
    @Transactional
    public int updateProInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId) {
        log.debug("#updateProInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId): {}, {}", request, organizationId);
        Message message = getMessage(request.getMessageId(), organizationId);
        // Taken before any change, so similar messages are matched on their values as they were
        // before this update.
        String oldHash = Message.buildHash(message);
        // With changeAllMessages, the candidates are messages of the same test case or recording
        // with the same direction, stage and hash; the loaded message is always first.
        List<Message> messagesToUpdate = request.isChangeAllMessages()
            ? findSimilarMessages(message, candidate -> Objects.equals(Message.buildHash(candidate), oldHash), organizationId)
            : Collections.singletonList(message);

        for (Message messageToUpdate : messagesToUpdate) {
            Message.AdditionalData additionalData = messageToUpdate.getDeserializedAdditionalData();
            // A null field of the request leaves the stored value, so one call can change only the
            // receiver, for example.
            if (request.getNewFrom() != null) {
                additionalData.setFrom(request.getNewFrom());
            }
            if (request.getNewTo() != null) {
                additionalData.setTo(request.getNewTo());
            }
            if (request.getNewInterfaceInfo() != null) {
                additionalData.setInterfaceInfo(request.getNewInterfaceInfo());
            }
            saveMessageWithAdditionalData(messageToUpdate);
        }
        // The count includes the message itself, so it is at least 1.
        return messagesToUpdate.size();
    }

    /**
     * Sets the CPI run step position (model step, activity, branch, split/multicast indexes) of the
     * message, or of all messages of its test case (or recording request) with the same direction,
     * stage and the same old model step id.
     */
    @Transactional
    public int updateCpiInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId) {
        log.debug("#updateCpiInterfaceMetadata(UpdateInterfaceMetadataRequest request, String organizationId): {}, {}", request, organizationId);
        Message message = getMessage(request.getMessageId(), organizationId);
        // Read before the loop overwrites it; a null old id also matches candidates whose model
        // step id is null.
        String oldModelStepId = message.getDeserializedAdditionalData().getModelStepId();
        List<Message> messagesToUpdate = request.isChangeAllMessages()
            ? findSimilarMessages(message, candidate -> Objects.equals(candidate.getDeserializedAdditionalData().getModelStepId(), oldModelStepId), organizationId)
            : Collections.singletonList(message);

        for (Message messageToUpdate : messagesToUpdate) {
            Message.AdditionalData additionalData = messageToUpdate.getDeserializedAdditionalData();
            // Unlike the PRO update, every field is set, so a null in the request clears the
            // stored value; childCount and iflowTechnicalName stay as stored.
            additionalData.setModelStepId(request.getModelStepId());
            additionalData.setActivity(request.getActivity());
            additionalData.setBranchId(request.getBranchId());
            additionalData.setSplitIndex(request.getSplitIndex());
            additionalData.setMulticastIndex(request.getMulticastIndex());
            additionalData.setGarravanSplitIndex(request.getGarravanSplitIndex());
            additionalData.setGarravanMulticastIndex(request.getGarravanMulticastIndex());
            saveMessageWithAdditionalData(messageToUpdate);
        }
        return messagesToUpdate.size();
    }

    /**
     * Replaces the payload of the message by the uploaded bytes. The old payload entry is deleted.
     *
     * @return the updated message (without payload)
     */
    @Transactional
    public Message uploadMessagePayload(String messageId, byte[] payload, String organizationId) {
        log.debug("#uploadMessagePayload(String messageId, byte[] payload, String organizationId): {}, ..., {}", messageId, organizationId);
        boolean batchMode = false;
        Message message = getMessage(messageId, organizationId);
        String oldPayloadId = message.getPayloadId();

        // The old entry is loaded only to carry its additional data over to the new entry.
        BlobStoreEntry oldPayloadEntry = oldPayloadId == null ? null : blobStoreEntryDao.getById(oldPayloadId, batchMode);
        BlobStoreEntry newPayloadEntry = new BlobStoreEntry();
        newPayloadEntry.setOrganizationId(organizationId);
        newPayloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        newPayloadEntry.setCreationDate(new Date());
        if (oldPayloadEntry != null) {
            // The old entry's additional data is the base; the encoding and confidential flag set
            // below replace just those two values.
            newPayloadEntry.setAdditionalData(oldPayloadEntry.getAdditionalData());
        }
        // The encoding is detected from the new bytes, and the confidential flag is taken from the
        // message.
        newPayloadEntry.getDeserializedAdditionalData().setEncoding(Utils.determineEncoding(payload));
        newPayloadEntry.getDeserializedAdditionalData().setHasConfidentialData(message.isHasConfidentialData());
        // Serialized before the payload is set and compressed, so the stored entry holds the
        // updated additional data.
        newPayloadEntry.serializeAdditionalData();
        newPayloadEntry.setPayload(payload);
        newPayloadEntry.compressSuppressingIOException();
        // The new entry is inserted and the message repointed before the old entry is removed, so
        // the message never refers to a deleted entry.
        blobStoreEntryDao.insert(newPayloadEntry, batchMode);

        message.setPayloadId(newPayloadEntry.getId());
        // Cleared, so the message refers only to the newly stored payload.
        message.setRemotePayloadId(null);
        messageDao.update(message, batchMode);
        // A message that had no payload simply gets the new one, with nothing to delete.
        if (oldPayloadId != null) {
            blobStoreEntryDao.deleteByIds(Collections.singletonList(oldPayloadId), batchMode);
        }
        return message;
    }

    /**
     * Stores the edited payload text and the edited dynamic/trace properties of the message.
     * The payload is only written when the text differs from the stored one (or forceUpdate is set).
     *
     * @return false when nothing differed from the stored message
     */
    @Transactional
    public boolean updateMessage(String messageId, UpdateMessageRequest request, String organizationId) {
        log.debug("#updateMessage(String messageId, UpdateMessageRequest request, String organizationId): {}, {}, {}", messageId, request, organizationId);
        boolean batchMode = false;
        Message message = getMessage(messageId, organizationId);
        boolean changed = false;

        // The payload is handled only when the request flags the text as changed and also supplies
        // it.
        if (request.isStringifiedPayloadChanged() && request.getNewMessagePayload() != null) {
            // A blank request payload id means the message's own payload; any other id must equal
            // it, so a request cannot overwrite another message's payload.
            String payloadId = StringUtils.defaultIfBlank(request.getPayloadId(), message.getPayloadId());
            if (!Objects.equals(payloadId, message.getPayloadId())) {
                throw new ApplicationException(String.format("Payload %s doesn't belong to message %s", payloadId, messageId));
            }
            BlobStoreEntry payloadEntry = payloadId == null ? null : blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
            if (payloadEntry == null) {
                throw new ApplicationException(String.format("Payload of message %s wasn't found", messageId));
            }
            // The text is encoded with the encoding recorded on the stored entry, so comparison
            // and storage use the same charset as the original bytes.
            byte[] newPayload = request.getNewMessagePayload().getBytes(Charset.forName(payloadEntry.getEncoding()));
            // Compared with the decompressed stored bytes, so identical text writes nothing unless
            // forceUpdate is set.
            if (request.isForceUpdate() || !Arrays.equals(newPayload, payloadEntry.getDecompressedPayload())) {
                payloadEntry.setPayload(newPayload);
                // The new bytes are raw, so the flag is reset before compressing; the flag loaded
                // with the entry describes the old bytes.
                payloadEntry.setCompressed(false);
                payloadEntry.compressSuppressingIOException();
                blobStoreEntryDao.update(payloadEntry, batchMode);
                changed = true;
            }
        }

        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        // Null properties are left untouched; an empty map is a value and is compared like any
        // other.
        if (request.getDynamicProperties() != null) {
            String serialized = toJson(request.getDynamicProperties());
            // The stored JSON is rewritten by the mapper before comparing, so formatting alone
            // doesn't count as a change; e.g. stored {"a" : 1} and a new map {a=1} both give
            // {"a":1}. A blank stored value normalizes to null and always differs.
            if (request.isForceUpdate() || !Objects.equals(serialized, normalizeJson(additionalData.getSerializedDynamicConfiguration()))) {
                additionalData.setSerializedDynamicConfiguration(serialized);
                changed = true;
            }
        }
        if (request.getTraceMessageProperties() != null) {
            String serialized = toJson(request.getTraceMessageProperties());
            if (request.isForceUpdate() || !Objects.equals(serialized, normalizeJson(additionalData.getSerializedTraceMessageProperties()))) {
                additionalData.setSerializedTraceMessageProperties(serialized);
                changed = true;
            }
        }
        // A payload change alone also sets changed, so the message row is rewritten even when its
        // properties are equal.
        if (changed) {
            message.serializeAdditionalData();
            messageDao.update(message, batchMode);
        }
        return changed;
    }

    /**
     * Takes over the CPI run step position of a test run result into the expected message and
     * stores the message.
     */
    @Transactional
    public void updateCpiMessageInterfaceByTestRunResultInterface(Message message, Message.AdditionalData testRunResultAdditionalData) {
        fillCpiMessageInterfaceByTestRunResultInterface(message.getDeserializedAdditionalData(), testRunResultAdditionalData);
        saveMessageWithAdditionalData(message);
    }

    /**
     * Copies the CPI run step position fields from source into target.
     */
    public void fillCpiMessageInterfaceByTestRunResultInterface(Message.AdditionalData target, Message.AdditionalData source) {
        // Also copies childCount and iflowTechnicalName, which updateCpiInterfaceMetadata leaves
        // as stored.
        target.setModelStepId(source.getModelStepId());
        target.setActivity(source.getActivity());
        target.setBranchId(source.getBranchId());
        target.setSplitIndex(source.getSplitIndex());
        target.setMulticastIndex(source.getMulticastIndex());
        target.setGarravanSplitIndex(source.getGarravanSplitIndex());
        target.setGarravanMulticastIndex(source.getGarravanMulticastIndex());
        target.setChildCount(source.getChildCount());
        target.setIflowTechnicalName(source.getIflowTechnicalName());
    }

    private void saveMessageWithAdditionalData(Message message) {
        // Serializing first makes both the message data write and the row update see the changed
        // fields.
        message.serializeAdditionalData();
        messageDataService.insertOrUpdateByMessageAdditionalData(message, false);
        messageDao.update(message, false);
    }

    private Message getMessage(String messageId, String organizationId) {
        // The lookup is scoped to the organization, so an id belonging to another organization
        // reads as not found.
        Message message = messageDao.selectByIdAndOrganizationId(messageId, organizationId);
        if (message == null) {
            throw new ApplicationException(String.format("Message with id %s wasn't found", messageId));
        }
        return message;
    }

    private List<Message> findMessagesOfGroup(String groupId, String organizationId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        if (CollectionUtils.isEmpty(messages)) {
            throw new ApplicationException(String.format("Messages with group id %s weren't found", groupId));
        }
        return messages;
    }

    /**
     * Messages of the same test case (or of the same recording request for messages without test
     * case) with the same direction and stage that match the predicate; the message itself
     * included.
     */
    private List<Message> findSimilarMessages(Message message, java.util.function.Predicate<Message> predicate, String organizationId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        // The search scope is the test case when set, otherwise the recording request.
        if (message.getTestCaseId() != null) {
            messageSearchCriteria.setTestCaseIds(Collections.singletonList(message.getTestCaseId()));
        } else if (message.getRecordingRequestId() != null) {
            messageSearchCriteria.setRecordingRequestIds(Collections.singletonList(message.getRecordingRequestId()));
        } else {
            // With neither set there is no scope to search, so only the message itself is changed.
            return Collections.singletonList(message);
        }
        messageSearchCriteria.setDirection(message.getDirection());
        messageSearchCriteria.setStage(message.getStage());
        // An insertion-ordered set with the message added first, so it heads the list even when
        // the search doesn't return it or the predicate would reject it.
        Set<Message> result = new LinkedHashSet<>();
        result.add(message);
        for (Message candidate : messageDao.searchByCriteria(messageSearchCriteria, false)) {
            // Skips the message itself by id, since it is already in the set.
            if (!candidate.getId().equals(message.getId()) && predicate.test(candidate)) {
                result.add(candidate);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Copies fields one by one; the test case, group ids, recording request and message data id
     * are left for the caller to set.
     */
    private Message copyMessage(Message source, boolean batchMode) {
        Message copy = new Message();
        copy.setOrganizationId(source.getOrganizationId());
        copy.setOrderNumber(source.getOrderNumber());
        copy.setTitle(source.getTitle());
        copy.setObjectType(source.getObjectType());
        copy.setDirection(source.getDirection());
        copy.setStage(source.getStage());
        copy.setProcessingType(source.getProcessingType());
        copy.setMessageType(source.getMessageType());
        copy.setCreationDate(new Date());
        copy.setCreatedBy(source.getCreatedBy());
        copy.setRemotePayloadId(source.getRemotePayloadId());
        copy.setExternalId(source.getExternalId());
        copy.setMplAttachment(source.isMplAttachment());
        // The additional data is taken over in its serialized form.
        copy.setAdditionalData(source.getAdditionalData());
        if (source.getPayloadId() != null) {
            BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(source.getPayloadId(), batchMode);
            // When the payload id has no entry, the copy is left without a payload.
            if (payloadEntry != null) {
                // Clearing the id makes the insert store a new entry; the new id is then read back
                // from the same object, so the copy owns its own payload entry.
                payloadEntry.setId(null);
                blobStoreEntryDao.insert(payloadEntry, batchMode);
                copy.setPayloadId(payloadEntry.getId());
            }
        }
        return copy;
    }

    /**
     * Collects the non-null values in entity order; e.g. payload ids [p1, null, p2] give [p1, p2],
     * and an empty input gives an empty list.
     */
    private static <T> List<String> nonNullValues(List<T> entities, java.util.function.Function<T, String> valueFetcher) {
        List<String> values = new ArrayList<>();
        for (T entity : entities) {
            String value = valueFetcher.apply(entity);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    private static String toJson(Object value) {
        try {
            return OBJECT_MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Cannot serialize message properties", ex);
        }
    }

    /**
     * Rewrites stored JSON in the mapper's compact form; text that doesn't parse is returned as is
     * and so is compared raw.
     */
    private static String normalizeJson(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(OBJECT_MAPPER.readTree(json));
        } catch (JsonProcessingException ex) {
            return json;
        }
    }
}
