/*
 * Implemented by the API Management and PI/PO senders, which both catch every exception inside
 * sendMessage and record it on the message run rather than throwing.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;

/**
 * Sends the inbound message of a test run to the test system and records the outcome on the
 * message run.
 */
public interface TestMessageSender {

    void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode);
}
