/*
 * Sends one recorded PI/PO inbound message to the test system as an XI message and records the
 * outcome on the message run. sendMessage loads the test system agent and the payload, and injects
 * an aggregation correlation id when the configuration asks for it. It builds the XI message
 * header from the recorded sender, receiver and interface, and addresses the configured XI sender
 * channel under the sender component. It then marks the message run as sent and calls
 * ProMessageSender, whose returned message id and status decide what is written back, while
 * exceptions go to logErrorAndUpdateMessageRun.
 */
package com.garravan.irt.testing.testmessagesending.application.pi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.testing.pimessagesender.ProMessageSender;
import com.garravan.irt.testing.pimessagesender.dto.SendMessageResult;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends the inbound message of a PI/PO test run as an XI message to the test system, through the
 * XI sender channel of the sender component that the migration helper scenarios provide
 * ({@code irt.testing.pro.xi-sender-channel-name}). The XI message id becomes the external
 * message id of the message run. Injects the aggregation correlation id when the used test
 * configuration asks for it.
 */
@Slf4j
@Service
public class ProTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * Channel name used for every message. It is combined with the sender party and component of
     * each inbound message.
     */
    private final String xiSenderChannelName;
    private final AgentDao agentDao;
    private final ProMessageSender proMessageSender;
    private final AggregationTestingCorrelationIdEnricher aggregationTestingCorrelationIdEnricher;

    public ProTestMessageSender(
        @Value("${irt.testing.pro.xi-sender-channel-name:GarravanIRT_XI_Sender}") String xiSenderChannelName,
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        AgentDao agentDao,
        ProMessageSender proMessageSender,
        AggregationTestingCorrelationIdEnricher aggregationTestingCorrelationIdEnricher
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.xiSenderChannelName = xiSenderChannelName;
        this.agentDao = agentDao;
        this.proMessageSender = proMessageSender;
        this.aggregationTestingCorrelationIdEnricher = aggregationTestingCorrelationIdEnricher;
    }

    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode) {
        // agentToConnect only appears in the log. The message goes to the test run's own test
        // system agent.
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}", inboundMessage, testRun, agentToConnect.getSystemId());
        String inboundMessageId = inboundMessage.getId();
        String testRunId = testRun.getId();
        // Runs with confidential data get the IRT_conf prefix, all others get IRT. For example,
        // inbound message m1 in confidential test run r1 gives IRT_conf|m1|r1. It is built outside
        // the try so the catch block can store it.
        String correlationId = String.format("%s|%s|%s", testRun.isHasConfidentialData() ? "IRT_conf" : "IRT", inboundMessageId, testRunId);
        try {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            Agent testSystemAgent = agentDao.getById(testRunAdditionalData.getTestSystemAgentId(), batchMode);
            if (testSystemAgent == null) {
                throw new ApplicationException(String.format("Test system agent with id %s not found", testRunAdditionalData.getTestSystemAgentId()));
            }
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);

            IntegrationObject.TestConfiguration usedTestConfiguration = testRunAdditionalData.getUsedTestConfiguration();
            // Injection happens only when the used test configuration has aggregation settings
            // with a non-blank inbound correlation id regex. It always happens before the payload
            // is decompressed for sending.
            if (usedTestConfiguration != null && usedTestConfiguration.isHasAggregationSettings()
                && StringUtils.isNotBlank(usedTestConfiguration.getAggregationSettings().getInboundMessageCorrelationIdRegex())) {
                aggregationTestingCorrelationIdEnricher.injectAggregationCorrelationIdToTheInboundMessagePayload(
                    inboundMessage, inboundMessagePayload, usedTestConfiguration.getAggregationSettings(), correlationId
                );
            }

            Message.AdditionalData messageAdditionalData = inboundMessage.getDeserializedAdditionalData();
            CommunicationComponentID from = messageAdditionalData.getFrom();
            CommunicationComponentID to = messageAdditionalData.getTo();
            DesignObjectID interfaceInfo = messageAdditionalData.getInterfaceInfo();
            // Sender and interface are required to build the header. A missing receiver is allowed
            // and leaves the receiver party and component null.
            if (from == null || interfaceInfo == null) {
                throw new ApplicationException(String.format("Inbound message %s has no sender or interface", inboundMessageId));
            }
            MessageHeaderID messageHeaderID = new MessageHeaderID(
                from.getPartyID(),
                from.getComponentID(),
                interfaceInfo.getName(),
                interfaceInfo.getNamespace(),
                to != null ? to.getPartyID() : null,
                to != null ? to.getComponentID() : null
            );
            // The channel id combines the recorded sender's party and component with the
            // configured channel name.
            CommunicationChannelID xiSenderChannelId = new CommunicationChannelID();
            xiSenderChannelId.setPartyID(from.getPartyID());
            xiSenderChannelId.setComponentID(from.getComponentID());
            xiSenderChannelId.setChannelID(xiSenderChannelName);

            // The message run is marked as sent before the call. A thrown exception turns it into
            // SENT_WITH_ERROR through the catch block, while an error reply is handled below.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
            SendMessageResult sendMessageResult = proMessageSender.sendMessage(
                testSystemAgent,
                xiSenderChannelId,
                messageHeaderID,
                inboundMessage.getProcessingType(),
                inboundMessagePayload.getDecompressedPayload()
            );

            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            // The returned XI message id is stored whatever the status code is.
            messageRun.setExternalMessageId(sendMessageResult.getMessageId());
            // Only a status of exactly 200 counts as success. A null status, or for example 500,
            // sets SENT_WITH_ERROR with a message containing "(status 500)" followed by the
            // sender's error message.
            if (sendMessageResult.getStatusCode() == null || sendMessageResult.getStatusCode() != 200) {
                messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
                messageRun.setErrorMessage(String.format(
                    "Error occurred while sending message %s for test run %s (status %s): %s",
                    inboundMessageId, testRunId, sendMessageResult.getStatusCode(), sendMessageResult.getErrorMessage()
                ));
            }
            // The correlation id is stored on success and on an error reply alike, and the run is
            // then written with a single update.
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        } catch (Exception ex) {
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, correlationId, batchMode);
        }
    }
}
