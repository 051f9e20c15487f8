/*
 * Template for storing a message that arrived either while recording or as the answer to a test
 * run. handleMessage picks the path by message type and copies the created entity's id back onto
 * the received message. It turns any runtime exception into a failed result, so callers get a
 * result and not an exception. Both paths store the payload compressed as a blob and let
 * subclasses fill source-specific fields and find the owning recording request or test run. A
 * recorded message is inserted as a new Message. A testing result fills an expected NOT_RECEIVED
 * result, or becomes a new UNEXPECTED one.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores a received message: a recorded message becomes a {@link Message} of its recording
 * request, a testing result fills the expected (NOT_RECEIVED) {@link TestRunResult} of its test
 * run, or becomes an UNEXPECTED one. Subclasses add the source-specific data.
 */
@Slf4j
public abstract class AbstractReceivedMessageHandler<T extends ReceivedMessage> {

    protected final MessageDao messageDao;
    protected final TestRunResultDao testRunResultDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final RecordingRequestDao recordingRequestDao;
    protected final TestRunDao testRunDao;
    protected final MessageDataService messageDataService;

    protected AbstractReceivedMessageHandler(MessageDao messageDao, TestRunResultDao testRunResultDao, BlobStoreEntryDao blobStoreEntryDao,
                                             RecordingRequestDao recordingRequestDao, TestRunDao testRunDao, MessageDataService messageDataService) {
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.recordingRequestDao = recordingRequestDao;
        this.testRunDao = testRunDao;
        this.messageDataService = messageDataService;
    }

    public HandleMessageResult handleMessage(T receivedMessage, String organizationId) {
        log.debug("#handleMessage: receivedMessage={}, organizationId={}", receivedMessage, organizationId);
        try {
            // Every type other than TESTING_RESULT is handled as a recorded message.
            HandleMessageResult result = receivedMessage.getType() == ReceivedMessageType.TESTING_RESULT
                ? handleTestingResult(receivedMessage, organizationId)
                : handleRecordedMessage(receivedMessage, organizationId);
            // Failed results carry no entity; on success the received message object is changed so
            // the caller can see the stored id.
            if (result.getCreatedEntity() != null) {
                receivedMessage.setIrtInsertedEntityId(result.getCreatedEntity().getId());
            }
            return result;
        } catch (RuntimeException ex) {
            log.error("Can't handle received message {}", receivedMessage, ex);
            return HandleMessageResult.failed(ex.getMessage());
        }
    }

    /**
     * Source-specific fields of a stored message: object type, platform, external id, headers...
     */
    protected abstract void fillMessage(Message message, T receivedMessage);

    protected abstract RecordingRequest resolveRecordingRequest(T receivedMessage);

    protected abstract TestRun resolveTestRun(T receivedMessage);

    protected abstract String resolveExternalId(T receivedMessage);

    private HandleMessageResult handleRecordedMessage(T receivedMessage, String organizationId) {
        boolean batchMode = false;
        RecordingRequest recordingRequest = resolveRecordingRequest(receivedMessage);
        // Checked before any write, so no blob is stored for an unknown recording request.
        if (recordingRequest == null) {
            return HandleMessageResult.failed("Recording request not found for received message");
        }

        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(recordingRequest.getId());
        message.setGroupId(receivedMessage.getGroupId());
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        // Resolved before this message is inserted, so the outbound count below does not include
        // it.
        message.setOrderNumber(resolveOrderNumber(receivedMessage, recordingRequest, batchMode));
        message.setCreationDate(new Date());
        message.setCreatedBy(recordingRequest.getCreatedBy());
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        message.setMessageType(DocumentHelper.identifyFileType(receivedMessage.getPayload()));
        message.setExternalId(resolveExternalId(receivedMessage));
        // Called after the common fields, so a subclass can overwrite any of them.
        fillMessage(message, receivedMessage);
        // Must come after fillMessage so the additional data set by the subclass is serialized.
        message.serializeAdditionalData();

        BlobStoreEntry payloadEntry = insertPayload(receivedMessage.getPayload(), organizationId, batchMode);
        // The blob is inserted first because the message needs its id.
        message.setPayloadId(payloadEntry.getId());
        messageDataService.insertOrUpdateByMessageAdditionalData(message, batchMode);
        messageDao.insert(message, batchMode);
        return HandleMessageResult.successful(message, true);
    }

    private HandleMessageResult handleTestingResult(T receivedMessage, String organizationId) {
        boolean batchMode = false;
        TestRun testRun = resolveTestRun(receivedMessage);
        // Checked before the payload is stored, so nothing is written for an unknown test run.
        if (testRun == null) {
            return HandleMessageResult.failed("Test run not found for received message");
        }

        // The result message is built like a recorded one; its data is then copied to the result.
        Message message = new Message();
        // This message carries no organization or order number and is never inserted; it only
        // carries stage, type, external id and additional data to the result.
        message.setGroupId(receivedMessage.getGroupId());
        message.setDirection(receivedMessage.getDirection());
        message.setStage(receivedMessage.getStage());
        message.setMessageType(DocumentHelper.identifyFileType(receivedMessage.getPayload()));
        message.setExternalId(resolveExternalId(receivedMessage));
        fillMessage(message, receivedMessage);

        // Stored before the search, so an unexpected result also gets its payload.
        BlobStoreEntry payloadEntry = insertPayload(receivedMessage.getPayload(), organizationId, batchMode);

        TestRunResultSearchCriteria criteria = new TestRunResultSearchCriteria(organizationId);
        criteria.setTestRunIds(Collections.singletonList(testRun.getId()));
        criteria.setInboundMessageId(receivedMessage.getInboundMessageId());
        // Only NOT_RECEIVED results of this test run with the same inbound message id count. When
        // several exist, only the first is filled and the rest stay NOT_RECEIVED.
        criteria.setResultStatus(TestRunResultStatus.NOT_RECEIVED);
        List<TestRunResult> expectedResults = testRunResultDao.searchByCriteria(criteria, batchMode);

        TestRunResult testRunResult = expectedResults.isEmpty() ? new TestRunResult() : expectedResults.get(0);
        boolean unexpected = expectedResults.isEmpty();
        testRunResult.setOrganizationId(organizationId);
        testRunResult.setTestRunId(testRun.getId());
        testRunResult.setInboundMessageId(receivedMessage.getInboundMessageId());
        testRunResult.setGroupId(receivedMessage.getGroupId());
        // Stage, type and external id come from the carrier message, so values that fillMessage
        // changed win over the received ones.
        testRunResult.setStage(message.getStage());
        testRunResult.setPayloadId(payloadEntry.getId());
        testRunResult.setMessageType(message.getMessageType());
        testRunResult.setExternalId(message.getExternalId());
        testRunResult.setReceivingDate(new Date());
        testRunResult.setHasConfidentialData(testRun.isHasConfidentialData());
        testRunResult.setDeserializedAdditionalData(message.getDeserializedAdditionalData());
        testRunResult.setResultStatus(unexpected ? TestRunResultStatus.UNEXPECTED : TestRunResultStatus.RECEIVED);
        // An expected result keeps its planned order number. A new or unnumbered one takes the
        // source's number, or "1" when the source gives none.
        if (StringUtils.isBlank(testRunResult.getOrderNumber())) {
            testRunResult.setOrderNumber(StringUtils.defaultIfBlank(receivedOrderNumber(receivedMessage), "1"));
        }
        messageDataService.insertOrUpdateByTestRunResultAdditionalData(testRunResult);
        // No match found, so the filled result is new and must be inserted; otherwise the existing
        // row is updated.
        if (unexpected) {
            testRunResultDao.insert(testRunResult);
        } else {
            testRunResultDao.update(testRunResult);
        }
        return HandleMessageResult.successful(testRunResult);
    }

    /**
     * The order number the source gives, if any.
     */
    protected String receivedOrderNumber(T receivedMessage) {
        // Default for sources without an order number; subclasses override it to supply one.
        return null;
    }

    /**
     * Inbound messages are "1"; outbound ones are numbered within their group.
     */
    private String resolveOrderNumber(T receivedMessage, RecordingRequest recordingRequest, boolean batchMode) {
        // A number from the source wins for both directions.
        String orderNumber = receivedOrderNumber(receivedMessage);
        if (StringUtils.isNotBlank(orderNumber)) {
            return orderNumber;
        }
        if (receivedMessage.getDirection() == Direction.INBOUND) {
            return "1";
        }
        MessageSearchCriteria criteria = new MessageSearchCriteria(recordingRequest.getOrganizationId());
        criteria.setGroupIds(Collections.singletonList(receivedMessage.getGroupId()));
        criteria.setDirection(Direction.OUTBOUND);
        // Counts outbound messages of the group in the whole organization, not just this recording
        // request: with two already stored, this one gets "3".
        return String.valueOf(messageDao.searchByCriteria(criteria, batchMode).size() + 1);
    }

    private BlobStoreEntry insertPayload(byte[] payload, String organizationId, boolean batchMode) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        // A null payload is stored as an empty array.
        payloadEntry.setPayload(payload == null ? new byte[0] : payload);
        payloadEntry.setCreationDate(new Date());
        // The entry is compressed in place before the insert, so the stored bytes are the
        // compressed form.
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        return payloadEntry;
    }
}
