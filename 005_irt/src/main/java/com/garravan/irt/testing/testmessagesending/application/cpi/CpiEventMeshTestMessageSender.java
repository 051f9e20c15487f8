/*
 * Sends an inbound test message to an event mesh topic and records the outcome on its message run.
 * sendMessage loads the test system agent named in the test run's additional data and the message
 * payload, then builds a correlation id. It publishes the payload with a Type=Request header and
 * only then marks the run as sent and stores the correlation id on it. Every exception, including
 * a rethrown publish failure, goes to the inherited logErrorAndUpdateMessageRun, so callers never
 * see a failure from this method.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.testing.eventmesh.infrastructure.publisher.EventMeshPublisher;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiEventMeshTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    private final AgentDao agentDao;
    private final EventMeshPublisher eventMeshPublisher;

    protected CpiEventMeshTestMessageSender(
            BlobStoreEntryDao blobStoreEntryDao,
            MessageRunDao messageRunDao,
            AgentDao agentDao,
            EventMeshPublisher eventMeshPublisher
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.agentDao = agentDao;
        this.eventMeshPublisher = eventMeshPublisher;
    }

    /**
     * agentToConnect and requestContext are only logged here. Publishing uses the agent whose id
     * is stored in the test run's additional data.
     */
    @Override
    public void sendMessage(
            Message inboundMessage,
            TestRun testRun,
            Agent agentToConnect,
            RequestContext requestContext,
            boolean batchMode
    ) {
        log.debug(
                "#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}",
                inboundMessage,
                testRun,
                agentToConnect.getSystemId(),
                requestContext
        );

        // correlationId stays null until its format step is reached, so a failure while loading
        // the agent or payload reaches the error handler with a null id.
        String correlationId = null;
        String inboundMessageId = inboundMessage.getId();
        String testRunId = testRun.getId();

        try {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            Agent testSystemAgent = agentDao.getById(testRunAdditionalData.getTestSystemAgentId(), batchMode);
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(
                    inboundMessage.getPayloadId(),
                    testRun.getOrganizationId(),
                    batchMode
            );
            // For example, message "m1" in run "r1" gives "IRT_event_mesh_testing|m1|r1".
            correlationId = String.format("%s|%s|%s", "IRT_event_mesh_testing", inboundMessageId, testRunId);

            publishMessage(
                    inboundMessage,
                    inboundMessagePayload.getDecompressedPayload(),
                    correlationId,
                    Pair.of("Type", "Request"),
                    testRun.getDeserializedAdditionalData().isShouldUseMplCorrelationId(),
                    testSystemAgent
            );
            // The sent status is written only after publishMessage returns; a publish failure
            // skips it and goes to the catch block.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(
                    testRunId,
                    inboundMessageId,
                    new Date(),
                    batchMode
            );
            // The run is read back after the status update so that the correlation id can be
            // written into its additional data. The data is re-serialized before update so the
            // stored form carries the change.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);

        } catch (Exception ex) {
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, correlationId, batchMode);
        }
    }

    /**
     * Logs a message with the root error text and then rethrows the same exception, leaving the
     * run's update to the catch block in sendMessage. The topic comes from the inbound message's
     * additional data.
     */
    private void publishMessage(Message inboundMessage, byte[] messagePayload, String correlationId, Pair<String, String> customHeader,
                                boolean shouldUseMplCorrelationId, Agent agent) {
        try {
            eventMeshPublisher.sendMessageToTopic(inboundMessage.getDeserializedAdditionalData().getTopicName(), null, messagePayload,
                    correlationId, customHeader, shouldUseMplCorrelationId, agent);
        } catch (Exception ex) {
            String errorMessage = String.format("Can't send request to event mesh: %s", ExceptionUtils.getMessage(ex));
            log.error(errorMessage, ex);
            throw ex;
        }
    }
}
