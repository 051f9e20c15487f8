/*
 * Creates send-message requests for an organization, either from upsert data or from a stored
 * template identified by its id.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;

public interface SendMessageRequestManagementServiceFacade {

    SendMessageRequest createSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId);

    SendMessageRequest createSendMessageRequestFromTemplateId(String sendMessageRequestTemplateId, String organizationId);
}
