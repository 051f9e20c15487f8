/*
 * Sends one stored send message request and records the outcome on it. The flow loads the request
 * and its decompressed payload, resolves the agent through the request's integration object,
 * builds a request context and hands everything to SendMessageRequestSender. Afterwards the status
 * code and a new compressed response blob replace the previous ones. The request row is updated
 * before the old response blob is deleted. Each precondition failure (unknown id, one-way adapter
 * when checked, missing payload) throws ApplicationException before anything is sent.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;
import com.garravan.irt.testingtool.SendMessageRequestSenderServiceFacade;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Sends a stored send message request to the system of its integration object's agent and stores
 * the response (status code, correlation id, runtime location and response payload) on it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SendMessageRequestSenderService implements SendMessageRequestSenderServiceFacade {

    private final SendMessageRequestDao sendMessageRequestDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final SendMessageRequestSender sendMessageRequestSender;

    /**
     * With checkIsMessageRealizedWithOneWay, a request whose adapter realizes the message one-way
     * (JMS: the sender gets no response of the processing) is refused before sending.
     */
    @Override
    public SendMessageRequest sendMessageBySendMessageRequestId(
        String sendMessageRequestId,
        boolean checkIsMessageRealizedWithOneWay,
        String organizationId
    ) {
        log.debug("#sendMessageBySendMessageRequestId: sendMessageRequestId={}, checkIsMessageRealizedWithOneWay={}, organizationId={}",
            sendMessageRequestId, checkIsMessageRealizedWithOneWay, organizationId);
        SendMessageRequest sendMessageRequest = sendMessageRequestDao.getByIdAndOrganizationId(sendMessageRequestId, organizationId, false);
        if (sendMessageRequest == null) {
            throw new ApplicationException(String.format("Send message request with id %s is not found", sendMessageRequestId));
        }
        // Only the JMS adapter counts as one-way here; every other adapter type passes this check.
        if (checkIsMessageRealizedWithOneWay && sendMessageRequest.getAdapterType() == SupportedAdapterType.JMS) {
            throw new ApplicationException(String.format(
                "Send message request %s is realized with one-way (%s adapter), no response can be received",
                sendMessageRequest.getName(), sendMessageRequest.getAdapterType().getTechnicalName()));
        }
        // A request without a payload id and one whose entry cannot be loaded both end in the same
        // error.
        BlobStoreEntry requestPayload = sendMessageRequest.getRequestPayloadId() != null
            ? blobStoreEntryDao.getDecompressedEntry(sendMessageRequest.getRequestPayloadId(), organizationId)
            : null;
        if (requestPayload == null) {
            throw new ApplicationException(String.format("Send message request %s has no request payload", sendMessageRequest.getName()));
        }
        // The payload is attached so the sender can read the body from the request itself.
        sendMessageRequest.setRequestPayload(requestPayload);

        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(sendMessageRequest.getIntegrationObjectId(), organizationId);
        Agent agent = agentSearchService.getAgentByIdAndOrganizationId(integrationObject.getAgentId(), organizationId);
        // The request context is built from the agent, so the send goes to the system of the agent
        // that owns the integration object.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // batchMode is always false for this single, on-demand send.
        MessageSendingResult result = sendMessageRequestSender.sendMessage(sendMessageRequest, agent, requestContext, false);

        ResponseEntity<String> responseEntity = result.getResponseEntity();
        // The old id is kept before clearing, so its blob can be deleted once the new state is
        // saved.
        String previousResponsePayloadId = sendMessageRequest.getResponsePayloadId();
        // Response fields are cleared up front. A send without a response entity, or without a
        // body, leaves the request with no response payload rather than the previous one.
        sendMessageRequest.setResponsePayloadId(null);
        sendMessageRequest.setResponsePayload(null);
        if (responseEntity != null) {
            // The status code is replaced only when a response entity exists; otherwise the
            // previous code stays in the additional data.
            sendMessageRequest.getDeserializedAdditionalData().setResponseStatusCode(responseEntity.getStatusCode().value());
            if (responseEntity.getBody() != null) {
                BlobStoreEntry responsePayload = new BlobStoreEntry();
                responsePayload.setId(UUID.randomUUID().toString());
                responsePayload.setOrganizationId(organizationId);
                responsePayload.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
                responsePayload.setCreationDate(new Date());
                // The body is stored as UTF-8 bytes and then compressed. For example, a 200
                // response with body "OK" stores status code 200 and a 2-byte payload before
                // compression.
                responsePayload.setPayload(responseEntity.getBody().getBytes(StandardCharsets.UTF_8));
                responsePayload.getDeserializedAdditionalData().setName(sendMessageRequest.getName());
                responsePayload.serializeAdditionalData();
                responsePayload.compressSuppressingIOException();
                // Inserted before the request update, so the request is never saved pointing at an
                // entry that is not yet stored.
                blobStoreEntryDao.insert(responsePayload, false);
                sendMessageRequest.setResponsePayloadId(responsePayload.getId());
                sendMessageRequest.setResponsePayload(responsePayload);
            }
        }
        // the sender put the correlation id and runtime location into the additional data
        sendMessageRequest.serializeAdditionalData();
        // The update runs before the delete. If deletion fails, the request already points at the
        // new response, and only an unreferenced old blob remains.
        sendMessageRequestDao.update(sendMessageRequest, false);
        // Uses the id captured before the send. It also runs when no new payload was stored, so a
        // send without a body still removes the old response blob.
        if (previousResponsePayloadId != null) {
            blobStoreEntryDao.deleteByIds(Collections.singletonList(previousResponsePayloadId), false);
        }
        return sendMessageRequest;
    }
}
