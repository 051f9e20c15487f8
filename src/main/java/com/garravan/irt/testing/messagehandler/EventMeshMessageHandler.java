/*
 * Maps a message received from Event Mesh onto a Message for the base received-message handler.
 * The topic becomes both title and topic name, and correlation id, processing log id and external
 * id go into the additional data. The recording request and test run are taken from the received
 * message when it carries them. Otherwise they are loaded by id through the inherited DAOs.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.messagehandler.dto.EventMeshReceivedMessage;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import org.springframework.stereotype.Service;

/**
 * Stores messages received from Event Mesh, as recorded messages or as testing results.
 */
@Service
public class EventMeshMessageHandler extends AbstractReceivedMessageHandler<EventMeshReceivedMessage> {

    public EventMeshMessageHandler(MessageDao messageDao, TestRunResultDao testRunResultDao, BlobStoreEntryDao blobStoreEntryDao,
                                   RecordingRequestDao recordingRequestDao, TestRunDao testRunDao, MessageDataService messageDataService) {
        super(messageDao, testRunResultDao, blobStoreEntryDao, recordingRequestDao, testRunDao, messageDataService);
    }

    @Override
    protected void fillMessage(Message message, EventMeshReceivedMessage receivedMessage) {
        // The object type is always EVENT_MESH, whatever the recording request is. The topic
        // serves both as title and as topicName below.
        message.setObjectType(IntegrationObjectType.EVENT_MESH);
        message.setTitle(receivedMessage.getTopic());
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(Platform.CPI);
        additionalData.setTopicName(receivedMessage.getTopic());
        additionalData.setCorrelationId(receivedMessage.getCorrelationId());
        additionalData.setMessageProcessingLogId(receivedMessage.getMessageProcessingLogId());
        additionalData.setExternalId(receivedMessage.getExternalId());
    }

    @Override
    protected RecordingRequest resolveRecordingRequest(EventMeshReceivedMessage receivedMessage) {
        // A recording request already attached to the received message takes precedence. Only when
        // it is absent is one loaded by recordingRequestId, so messages can arrive either fully
        // populated or carrying only ids.
        return receivedMessage.getRecordingRequest() != null
            ? receivedMessage.getRecordingRequest()
            : recordingRequestDao.getById(receivedMessage.getRecordingRequestId());
    }

    @Override
    protected TestRun resolveTestRun(EventMeshReceivedMessage receivedMessage) {
        // Same rule for the test run: use the attached object if present, otherwise look it up by
        // testRunId.
        return receivedMessage.getTestRun() != null ? receivedMessage.getTestRun() : testRunDao.getById(receivedMessage.getTestRunId());
    }

    @Override
    protected String resolveExternalId(EventMeshReceivedMessage receivedMessage) {
        return receivedMessage.getExternalId();
    }

    @Override
    protected String receivedOrderNumber(EventMeshReceivedMessage receivedMessage) {
        // Overrides the base class hook, passing the received order number through unchanged.
        return receivedMessage.getOrderNumber();
    }
}
