/*
 * Sends one inbound test message into a B2B scenario on the test system. It loads the test
 * integration object, the test system agent and the stored payload, then builds a correlation id
 * and B2B headers from the scenario data and the settings of the agent to connect. The message run
 * is marked as sent before the call. The sending adapter is chosen from the resolved sender
 * metadata, and the log id it returns is stored on the message run with the correlation id. Any
 * exception along the way goes to the base class error handler.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class B2BScenarioTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * Both values only go into the sending context; the defaults are "/IRT/HTTPtoProcessDirect"
     * and UTF-8.
     */
    private final String httpToDirectChannelUrl;
    private final String defaultContentTypeCharset;

    private final AgentDao agentDao;
    /**
     * Chosen by qualifier and wrapped in a new MessageSenderFactory on each send, together with
     * that call's request context.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final B2BSenderMetadataResolver b2bSenderMetadataResolver;
    private final MessageAdapterFactory messageAdapterFactory;

    protected B2BScenarioTestMessageSender(
        @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
        @Value("${irt.testing.cpi.default-content-type-charset:UTF-8}") String defaultContentTypeCharset,
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        AgentDao agentDao,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
        IntegrationObjectSearchService integrationObjectSearchService,
        B2BSenderMetadataResolver b2bSenderMetadataResolver,
        MessageAdapterFactory messageAdapterFactory
    ) {
        // The base class keeps these two daos, and this class uses them for payload lookup and
        // message run updates.
        super(blobStoreEntryDao, messageRunDao);
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.defaultContentTypeCharset = defaultContentTypeCharset;
        this.agentDao = agentDao;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.b2bSenderMetadataResolver = b2bSenderMetadataResolver;
        this.messageAdapterFactory = messageAdapterFactory;
    }

    /**
     * Builds message headers and sends message.
     *
     * @param inboundMessage    is the message that needs to be sent in cpi flow
     * @param testRun           corresponding test run for sent inbound message
     * @param agentToConnect    agent whose B2B settings define the additional headers
     * @param requestContext    request context used for message sending
     * @param batchMode         passed to the dao calls
     */
    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}", inboundMessage, testRun, agentToConnect.getSystemId(), requestContext);

        // Starts as null so that the catch can pass whatever value exists when a failure occurs,
        // which is null if the failure comes before it is built.
        String correlationId = null;
        String inboundMessageId = inboundMessage.getId();
        String testRunId = testRun.getId();
        try {
            IntegrationObject testIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), testRun.getOrganizationId());
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            // The test system agent comes from the run's additional data and is separate from the
            // agent to connect; its protocol, message processing host and port form the target
            // URL.
            Agent testSystemAgent = agentDao.getById(testRunAdditionalData.getTestSystemAgentId(), batchMode);

            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);

            // The prefix marks confidential runs, so message "m1" in run "r1" gives
            // "IRT_conf|m1|r1" when the run is confidential, otherwise "IRT|m1|r1".
            if (testRun.isHasConfidentialData()) {
                correlationId = String.format("%s|%s|%s", "IRT_conf", inboundMessageId, testRunId);
            } else {
                correlationId = String.format("%s|%s|%s", "IRT", inboundMessageId, testRunId);
            }

            // Sent status and the current date are saved before the message goes out; if sending
            // then fails, the catch records the error on the same run.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);

            byte[] messagePayload = inboundMessagePayload.getDecompressedPayload();

            HttpHeaders httpHeaders = new HttpHeaders();
            // set replaces any earlier value for the name, while the add calls below append.
            httpHeaders.set("SAP_MplCorrelationId", correlationId);

            B2BScenarioObjectData b2BScenarioObjectData = testIntegrationObject.getCpiIntegrationObjectData().getB2BScenarioObjectData();
            String senderDocumentStandard = b2BScenarioObjectData.getSenderDocumentStandard();
            httpHeaders.add("SAP_EDI_Document_Standard", senderDocumentStandard);

            String iflmapUrl = Agent.buildUrl(testSystemAgent.getProtocol(), testSystemAgent.getDeserializedAdditionalData().getMessageProcessingHost(), testSystemAgent.getPort());

            SenderMetadata senderMetadata = b2bSenderMetadataResolver.resolveSenderMetadata(b2BScenarioObjectData, agentToConnect, batchMode);

            // The adapter type header is left out only for a Process_Direct sender when the B2B
            // package is not COMMUNITY. For example, Process_Direct with COMMUNITY gets the
            // header, Process_Direct with another package does not, and any other adapter type
            // always gets it.
            if (!"Process_Direct".equals(b2BScenarioObjectData.getSenderAdapterType()) || agentToConnect.getDeserializedAdditionalData().getB2bPackageForTestCaseRunning() == Agent.B2BPackageForTestCaseRunning.COMMUNITY) {
                httpHeaders.add("SAP_COM_SND_Adapter_Type", b2BScenarioObjectData.getSenderAdapterType());
            }

            if (agentToConnect.getDeserializedAdditionalData().getB2bPackageForTestCaseRunning() == Agent.B2BPackageForTestCaseRunning.COMMUNITY) {
                // Only COMMUNITY packages get the simulation flag, sent as "true" or "false".
                httpHeaders.add("SAP_TPM_B2B_Simulation", String.valueOf(agentToConnect.getDeserializedAdditionalData().isEnableB2bSimulation()));
            }

            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContext);

            MessageSendingContext messageSendingContext = MessageSendingContext
                .builder()
                .messagePayload(messagePayload)
                .testSystemAgent(testSystemAgent)
                .requestContext(requestContext)
                .messageType(inboundMessage.getMessageType())
                .iflmapUrl(iflmapUrl)
                .httpHeaders(httpHeaders)
                .senderMetadata(senderMetadata)
                .inboundMessagePayload(inboundMessagePayload)
                .csrfProtected(false)
                .messageSenderFactory(messageSenderFactory)
                .httpToDirectChannelUrl(httpToDirectChannelUrl)
                .defaultContentTypeCharset(defaultContentTypeCharset)
                .build();

            // The adapter is picked by the sender component type, and only the log id of its
            // result is kept.
            String messageProcessingLogId = messageAdapterFactory.getMessageAdapter(senderMetadata.getComponentType())
                .sendMessage(messageSendingContext)
                .getMessageProcessingLogId();

            // The message run is read again after sending, so the update is based on the saved
            // row, including the sent status set above.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);

            messageRun.setExternalMessageId(messageProcessingLogId);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            // The correlation id is written into the serialized additional data here; without this
            // step the update would not store it.
            messageRun.serializeAdditionalData();

            messageRunDao.update(messageRun, batchMode);
        } catch (Exception exception) {
            // This catch also covers a missing agent, payload or scenario data that turns up as an
            // exception while the headers are being built.
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, exception, correlationId, batchMode);
        }
    }

}
