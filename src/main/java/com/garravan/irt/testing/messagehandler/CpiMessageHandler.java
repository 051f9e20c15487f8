/*
 * Maps a trace payload polled from a CPI message processing log onto a Message for the base
 * received-message handler. fillMessage copies the step name as title and copies the
 * processing-log coordinates into the additional data: log id, run id, model step, branch,
 * activity, and split and multicast indexes. The recording request and test run are loaded by id
 * through the DAOs inherited from the base class. The external id and order number are passed
 * through as received.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.messagehandler.dto.CpiReceivedMessage;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import org.springframework.stereotype.Service;

/**
 * Stores trace payloads polled from CPI message processing logs, as recorded messages or as
 * testing results.
 */
@Service
public class CpiMessageHandler extends AbstractReceivedMessageHandler<CpiReceivedMessage> {

    public CpiMessageHandler(MessageDao messageDao, TestRunResultDao testRunResultDao, BlobStoreEntryDao blobStoreEntryDao,
                             RecordingRequestDao recordingRequestDao, TestRunDao testRunDao, MessageDataService messageDataService) {
        super(messageDao, testRunResultDao, blobStoreEntryDao, recordingRequestDao, testRunDao, messageDataService);
    }

    @Override
    protected void fillMessage(Message message, CpiReceivedMessage receivedMessage) {
        // The step name is used twice: as the visible title, and again as stepName in the
        // additional data.
        message.setTitle(receivedMessage.getStepName());
        message.setMplAttachment(receivedMessage.isMplAttachment());
        // All of the following values go into the deserialized additional data, tagged with the
        // CPI platform.
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(Platform.CPI);
        additionalData.setExternalId(receivedMessage.getExternalId());
        additionalData.setMessageProcessingLogId(receivedMessage.getMessageProcessingLogId());
        additionalData.setRunId(receivedMessage.getRunId());
        additionalData.setModelStepId(receivedMessage.getModelStepId());
        additionalData.setStepName(receivedMessage.getStepName());
        additionalData.setChildCount(receivedMessage.getChildCount());
        additionalData.setBranchId(receivedMessage.getBranchId());
        additionalData.setActivity(receivedMessage.getActivity());
        additionalData.setSplitIndex(receivedMessage.getSplitIndex());
        additionalData.setMulticastIndex(receivedMessage.getMulticastIndex());
        additionalData.setIflowTechnicalName(receivedMessage.getIflowTechnicalName());
        additionalData.setRelatesToFirstMpl(receivedMessage.isRelatesToFirstMpl());
    }

    @Override
    protected RecordingRequest resolveRecordingRequest(CpiReceivedMessage receivedMessage) {
        // Unlike the API management handler, the recording request is not carried on the message;
        // it is loaded by recordingRequestId on every call.
        return recordingRequestDao.getById(receivedMessage.getRecordingRequestId());
    }

    @Override
    protected TestRun resolveTestRun(CpiReceivedMessage receivedMessage) {
        // The test run is likewise loaded by testRunId on every call.
        return testRunDao.getById(receivedMessage.getTestRunId());
    }

    @Override
    protected String resolveExternalId(CpiReceivedMessage receivedMessage) {
        // The same external id that fillMessage writes into the additional data is also returned
        // to the base class here.
        return receivedMessage.getExternalId();
    }

    @Override
    protected String receivedOrderNumber(CpiReceivedMessage receivedMessage) {
        // Overrides the base class hook, passing the order number through unchanged from the
        // received message.
        return receivedMessage.getOrderNum();
    }
}
