/*
 * Abstraction through which the sender service hands a request, with its payload already loaded,
 * to the agent's system.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

/**
 * Sends a stored send-message request (payload, headers, endpoint) to a system of the agent.
 */
public interface SendMessageRequestSender {

    /**
     * The returned result carries the response entity, which the sender service allows to be null.
     * That service always passes false for batchMode.
     */
    MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent, RequestContext requestContext, boolean batchMode);
}
