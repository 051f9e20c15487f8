/*
 * Looks up send-message requests and their templates by id, scoped to an organization.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

public interface SendMessageRequestSearchServiceFacade {

    SendMessageRequest getTemplateById(String id, String organizationId);

    SendMessageRequest getByIdAndOrganizationId(String sendMessageRequestId, String organizationId);
}
