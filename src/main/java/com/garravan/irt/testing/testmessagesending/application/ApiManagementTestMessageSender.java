/*
 * Sends one recorded API Management request to the test system and turns the reply into a testing
 * result. sendMessage loads the test system agent, the proxy object and the payload, and builds
 * headers through the base class. It marks the message run as sent, posts through
 * CommonMessageAdapter, and passes the response to ApiManagementMessageHandler as an outbound
 * testing result of the inbound message's group. Finally it stores the correlation id on the
 * message run, and any exception along the way goes to logErrorAndUpdateMessageRun.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.utils.HttpHeadersFilterUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.messagehandler.ApiManagementMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Replays the recorded request of an API proxy against the test system's API runtime
 * ({agent url}/{proxy name}) and stores the synchronous response as the outbound testing result
 * of the message group.
 */
@Slf4j
@Service
public class ApiManagementTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonMessageAdapter commonMessageAdapter;
    private final ApiManagementMessageHandler apiManagementMessageHandler;
    /**
     * Selected by qualifier, then wrapped together with the request context into a new
     * MessageSenderFactory for each message.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;

    public ApiManagementTestMessageSender(
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        AgentDao agentDao,
        IntegrationObjectSearchService integrationObjectSearchService,
        CommonMessageAdapter commonMessageAdapter,
        ApiManagementMessageHandler apiManagementMessageHandler,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.agentDao = agentDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.commonMessageAdapter = commonMessageAdapter;
        this.apiManagementMessageHandler = apiManagementMessageHandler;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
    }

    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode) {
        // agentToConnect is only logged. The request goes to the agent named by the test run's
        // test system agent id.
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}", inboundMessage, testRun, agentToConnect.getSystemId());
        String inboundMessageId = inboundMessage.getId();
        String testRunId = testRun.getId();
        // Built before the try so the catch block can store it too. For example, inbound message
        // m1 in test run r1 gives IRT_api_proxy|m1|r1.
        String correlationId = String.format("%s|%s|%s", "IRT_api_proxy", inboundMessageId, testRunId);
        try {
            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
            Agent testSystemAgent = agentDao.getById(testRunAdditionalData.getTestSystemAgentId(), batchMode);
            if (testSystemAgent == null) {
                throw new ApplicationException(String.format("Test system agent with id %s not found", testRunAdditionalData.getTestSystemAgentId()));
            }
            IntegrationObject apiProxy = integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), testRun.getOrganizationId());
            // The proxy object and the payload entry are dereferenced without null checks, so a
            // missing one ends in the catch block.
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);

            HttpHeaders httpHeaders = prepareHttpHeaders(
                Platform.API_MANAGEMENT,
                correlationId,
                inboundMessage.getDeserializedAdditionalData(),
                testRunAdditionalData.getUsedTestConfiguration()
            );
            // One trailing slash is removed from the agent URL before the proxy's technical name
            // is appended. For example, base/ and orders give base/orders, while base// gives
            // base//orders.
            String url = StringUtils.removeEnd(testSystemAgent.getUrl(), "/") + "/" + apiProxy.getCpiIntegrationObjectData().getTechnicalName();

            // The message run is marked as sent, with the current time and a cleared error, before
            // the request goes out. If sending or handling fails after this, the catch block
            // overwrites it with SENT_WITH_ERROR.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);

            // The proxy URL fills both url and iflmapUrl. The request is always a POST with the
            // decompressed payload as its body, and OAuth is switched off.
            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                .testSystemAgent(testSystemAgent)
                .messagePayload(inboundMessagePayload.getDecompressedPayload())
                .inboundMessagePayload(inboundMessagePayload)
                .requestContext(requestContext)
                .messageSenderFactory(new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContext))
                .iflmapUrl(url)
                .url(url)
                .httpMethod(HttpMethod.POST)
                .httpHeaders(httpHeaders)
                .request(new HttpEntity<>(inboundMessagePayload.getDecompressedPayload(), httpHeaders))
                .shouldUseOauth(false)
                .build();
            ResponseEntity<String> response = commonMessageAdapter.sendMessageToApiProxy(messageSendingContext);

            ApiManagementReceivedMessage outboundMessage = new ApiManagementReceivedMessage();
            outboundMessage.setType(ReceivedMessageType.TESTING_RESULT);
            outboundMessage.setGroupId(inboundMessage.getGroupId());
            outboundMessage.setDirection(Direction.OUTBOUND);
            outboundMessage.setTestRun(testRun);
            outboundMessage.setInboundMessage(inboundMessage);
            // A reply without a body is stored as an empty payload, not as null.
            outboundMessage.setPayload(StringUtils.defaultString(response.getBody()).getBytes(StandardCharsets.UTF_8));
            // Response headers go through the same filter as the recorded request headers and keep
            // one value per name.
            outboundMessage.setHeaders(HttpHeadersFilterUtils.filterHeaders(response.getHeaders().toSingleValueMap()).toSingleValueMap());
            apiManagementMessageHandler.handleMessage(outboundMessage, testRun.getOrganizationId());

            // The message run is read again after the handler has run and must exist, since it was
            // marked as sent above. Only the correlation id is added to it here.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            messageRun.serializeAdditionalData();
            messageRunDao.update(messageRun, batchMode);
        } catch (Exception ex) {
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, correlationId, batchMode);
        }
    }
}
