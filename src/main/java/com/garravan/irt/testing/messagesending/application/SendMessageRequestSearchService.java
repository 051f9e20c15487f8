/*
 * Reads send message requests, always restricted to one organization. getTemplateById accepts only
 * templates and attaches the decompressed request payload. getByIdAndOrganizationId returns the
 * plain stored request without loading any payload.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.testingtool.SendMessageRequestSearchServiceFacade;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads stored send message requests of an organization.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SendMessageRequestSearchService implements SendMessageRequestSearchServiceFacade {

    private final SendMessageRequestDao sendMessageRequestDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The template with its decompressed request payload; fails when no template of the
     * organization has that id.
     */
    @Override
    public SendMessageRequest getTemplateById(String id, String organizationId) {
        log.debug("#getTemplateById: id={}, organizationId={}", id, organizationId);
        // The lookup is scoped to the organization, so another organization's template id is
        // treated as not found.
        SendMessageRequest template = sendMessageRequestDao.getByIdAndOrganizationId(id, organizationId, false);
        // A request that exists but is not a template fails the same way as a missing one.
        if (template == null || !template.isTemplate()) {
            throw new ApplicationException(String.format("Send message request template with id %s is not found", id));
        }
        // The payload is loaded only when an id is set. A template without one is returned with no
        // payload attached; the creation service then uses an empty body.
        if (template.getRequestPayloadId() != null) {
            template.setRequestPayload(blobStoreEntryDao.getDecompressedEntry(template.getRequestPayloadId(), organizationId));
        }
        return template;
    }

    /**
     * The request without payloads; null when the organization has no request with that id.
     */
    @Override
    public SendMessageRequest getByIdAndOrganizationId(String sendMessageRequestId, String organizationId) {
        log.debug("#getByIdAndOrganizationId: sendMessageRequestId={}, organizationId={}", sendMessageRequestId, organizationId);
        // Unlike getTemplateById, the template flag is not checked here, so templates are returned
        // as well.
        return sendMessageRequestDao.getByIdAndOrganizationId(sendMessageRequestId, organizationId, false);
    }
}
