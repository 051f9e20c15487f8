/*
 * Creates non-template send message requests in two ways: from an explicit upsert request, or by
 * copying a stored template. Both paths build common fields in newSendMessageRequest, fill the
 * request-specific fields, and end in insert. insert first stores the body as a compressed
 * MESSAGE_PAYLOAD blob entry, then stores the request pointing at it. Both public methods are
 * transactional, so the two inserts succeed or fail together.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testingtool.SendMessageRequestManagementServiceFacade;
import com.garravan.irt.testingtool.SendMessageRequestSearchServiceFacade;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates send message requests, from explicit data or as a copy of a stored template. The request
 * body is stored as a compressed blob store entry.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SendMessageRequestManagementService implements SendMessageRequestManagementServiceFacade {

    private final SendMessageRequestDao sendMessageRequestDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Used only to load templates, scoped to the caller's organization.
     */
    private final SendMessageRequestSearchServiceFacade sendMessageRequestSearchServiceFacade;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Supplies the creator name for every new request.
     */
    private final UserSearchService userSearchService;

    @Override
    @Transactional
    public SendMessageRequest createSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        log.debug("#createSendMessageRequest: {}, organizationId={}", sendMessageUpsertRequest, organizationId);
        // Resolves the integration object within the caller's organization. Its id and title are
        // copied, so the stored name is the title at creation time.
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(
            sendMessageUpsertRequest.getIntegrationObjectId(), organizationId
        );
        SendMessageRequest sendMessageRequest = newSendMessageRequest(organizationId);
        sendMessageRequest.setIntegrationObjectId(integrationObject.getId());
        sendMessageRequest.setIntegrationObjectName(integrationObject.getTitle());
        sendMessageRequest.setCollection(sendMessageUpsertRequest.getCollection());
        sendMessageRequest.setName(sendMessageUpsertRequest.getName());
        sendMessageRequest.setUrl(sendMessageUpsertRequest.getUrl());
        sendMessageRequest.setAdapterType(sendMessageUpsertRequest.getAdapterType());
        SendMessageRequest.AdditionalData additionalData = sendMessageRequest.getDeserializedAdditionalData();
        additionalData.setRequestMethod(sendMessageUpsertRequest.getRequestMethod());
        additionalData.setRequestBodyContentType(sendMessageUpsertRequest.getRequestBodyContentType());
        // The header list and the body are read without null checks, so the upsert request must
        // carry both. Headers are keyed by name, so two headers named X-A give one entry holding
        // the last value.
        for (Header header : sendMessageUpsertRequest.getRequestHeaders()) {
            additionalData.getRequestHeaders().put(header.getName(), header.getValue());
        }
        // The body string is stored as its UTF-8 bytes; for example, "é" becomes two bytes.
        return insert(sendMessageRequest, sendMessageUpsertRequest.getRequestBody().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new (non-template) request with the endpoint, request settings and request payload of the
     * template; the response data of the template is not copied.
     */
    @Override
    @Transactional
    public SendMessageRequest createSendMessageRequestFromTemplateId(String sendMessageRequestTemplateId, String organizationId) {
        log.debug("#createSendMessageRequestFromTemplateId: templateId={}, organizationId={}", sendMessageRequestTemplateId, organizationId);
        // Throws when the id is not a template of this organization, so nothing is inserted in
        // that case.
        SendMessageRequest template = sendMessageRequestSearchServiceFacade.getTemplateById(sendMessageRequestTemplateId, organizationId);
        SendMessageRequest sendMessageRequest = newSendMessageRequest(organizationId);
        sendMessageRequest.setIntegrationObjectId(template.getIntegrationObjectId());
        sendMessageRequest.setIntegrationObjectName(template.getIntegrationObjectName());
        sendMessageRequest.setCollection(template.getCollection());
        sendMessageRequest.setName(template.getName());
        sendMessageRequest.setUrl(template.getUrl());
        sendMessageRequest.setAdapterType(template.getAdapterType());
        SendMessageRequest.AdditionalData templateData = template.getDeserializedAdditionalData();
        SendMessageRequest.AdditionalData additionalData = sendMessageRequest.getDeserializedAdditionalData();
        additionalData.setRequestMethod(templateData.getRequestMethod());
        additionalData.setRequestBodyContentType(templateData.getRequestBodyContentType());
        // Header entries are copied into the new request's own map instead of sharing the
        // template's map.
        additionalData.getRequestHeaders().putAll(templateData.getRequestHeaders());
        // A template without a payload, or whose payload decompresses to null, yields an empty
        // body. insert therefore always receives a non-null array.
        byte[] requestBody = template.getRequestPayload() != null ? template.getRequestPayload().getDecompressedPayload() : null;
        return insert(sendMessageRequest, requestBody != null ? requestBody : new byte[0]);
    }

    /**
     * Sets the fields every created request shares: a fresh random id, the organization, the
     * template flag off, the current time as creation date and the current user as creator.
     * Callers fill in the rest before calling insert.
     */
    private SendMessageRequest newSendMessageRequest(String organizationId) {
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setId(UUID.randomUUID().toString());
        sendMessageRequest.setOrganizationId(organizationId);
        sendMessageRequest.setTemplate(false);
        sendMessageRequest.setCreationDate(new Date());
        sendMessageRequest.setCreatedBy(userSearchService.retrieveCurrentUserName());
        return sendMessageRequest;
    }

    /**
     * Stores the body as its own blob entry first, then the request that points to it. Both run in
     * the caller's transaction, so a failure in the second insert also rolls back the first.
     */
    private SendMessageRequest insert(SendMessageRequest sendMessageRequest, byte[] requestBody) {
        BlobStoreEntry requestPayload = new BlobStoreEntry();
        requestPayload.setId(UUID.randomUUID().toString());
        requestPayload.setOrganizationId(sendMessageRequest.getOrganizationId());
        requestPayload.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        // The blob reuses the request's creation date and creator, so both rows carry identical
        // audit data.
        requestPayload.setCreationDate(sendMessageRequest.getCreationDate());
        requestPayload.setCreatedBy(sendMessageRequest.getCreatedBy());
        requestPayload.setPayload(requestBody);
        requestPayload.getDeserializedAdditionalData().setName(sendMessageRequest.getName());
        // Serialized after the name is set, so the serialized additional data includes that name.
        requestPayload.serializeAdditionalData();
        requestPayload.compressSuppressingIOException();
        blobStoreEntryDao.insert(requestPayload, false);

        // The request keeps both the payload id, which is stored, and the entry object itself. The
        // returned request therefore carries its payload without another lookup.
        sendMessageRequest.setRequestPayloadId(requestPayload.getId());
        sendMessageRequest.setRequestPayload(requestPayload);
        // Serialized last, after all additional data setters in both create methods have run.
        sendMessageRequest.serializeAdditionalData();
        sendMessageRequestDao.insert(sendMessageRequest, false);
        return sendMessageRequest;
    }
}
