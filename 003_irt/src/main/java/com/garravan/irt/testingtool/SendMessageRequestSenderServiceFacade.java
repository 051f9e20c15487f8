/*
 * Sends a stored send-message request found by id within an organization and returns a
 * SendMessageRequest.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

public interface SendMessageRequestSenderServiceFacade {

    SendMessageRequest sendMessageBySendMessageRequestId(
        String sendMessageRequestId,
        boolean checkIsMessageRealizedWithOneWay,
        String organizationId
    );
}
