/*
 * Reads up to 200 messages from a named queue for one agent without removing them, and returns
 * them with a summary line in a browse response. The public peekMessages has AgentSearchService
 * resolve the agent within the organization, then the private overload looks up that agent's
 * cached connection factory. It receives messages in client-acknowledge mode and recovers the
 * session, so nothing is acknowledged. tryReceiveMessageWithRetries supplies each message, and
 * createInfoMessage builds the summary from the elapsed time and the count.
 */
package com.garravan.irt.monitoring.eventmesh.infrastructure.listener;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.qpid.jms.JmsConnectionFactory;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshBrowser {

    /**
     * Overall time budget in milliseconds. It is checked only before each receive, so a run can go
     * past it by one receive cycle of up to about 2.1 seconds.
     */
    private static final int TIMEOUT_OPERATION = 15_000;
    /**
     * Milliseconds used both as the receive timeout and as the pause between retries.
     */
    private static final int TIMEOUT_MESSAGE = 300;
    /**
     * Extra attempts after the first receive returns nothing, so each message gets up to four
     * receives.
     */
    private static final int RETRY_THRESHOLD = 3;
    /**
     * Cap on messages per call, also used as the list's initial capacity.
     */
    private static final int MAX_MESSAGES = 200;

    private final JmsConnectionFactoryProvider jmsConnectionFactoryProvider;
    private final AgentSearchService agentSearchService;

    public EventMeshBrowseResponseV1 peekMessages(String queueName, String agentId, String organizationId) {
        log.debug("#peekMessages: queueName={}, agentId={}, organizationId={}", queueName, agentId, organizationId);
        // The agent comes from the organization-scoped lookup, and its id is used below to build
        // the factory key.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        return peekMessages(queueName, agent, organizationId);
    }

    /**
     * Reads messages using 'client_acknowledge' mode and recovers the session afterwards,
     * so the messages stay in the queue.
     *
     * @throws EventMeshException if no connection factory is configured or the peek operation fails
     */
    private EventMeshBrowseResponseV1 peekMessages(String queueName, Agent agent, String organizationId) throws EventMeshException {
        // The key pairs the agent id with the organization id, so each agent in each organization
        // has its own cached factory.
        String key = JmsConnectionFactoryProvider.createEventMeshKey(agent.getId(), organizationId);
        JmsConnectionFactory jmsConnectionFactory = (JmsConnectionFactory) jmsConnectionFactoryProvider.getConnectionFactoryCacheSub().get(key);
        // A missing factory fails at once with an EventMeshException that is thrown outside the
        // try block, so it is not wrapped again.
        if (jmsConnectionFactory == null) {
            throw new EventMeshException(String.format("Event Mesh credentials not configured for agent system id %s. Please go to agent settings and configure them.", agent.getSystemId()));
        }

        long startTime = System.currentTimeMillis();
        List<EventMeshMessage> eventMeshMessages = new ArrayList<>(MAX_MESSAGES);

        // Try-with-resources closes the consumer, the session and the connection in reverse order,
        // even when an exception ends the loop.
        try (
                var connection = jmsConnectionFactory.createConnection();
                var session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
                var consumer = session.createConsumer(session.createQueue(queueName));
        ) {
            // Messages are delivered to the consumer only after the connection is started.
            connection.start();

            // The loop ends after 200 messages, when the time budget is spent, or when all retries
            // return no message.
            for (int iteration = 0; iteration < MAX_MESSAGES; iteration++) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime > TIMEOUT_OPERATION) {
                    break;
                }

                Message message = tryReceiveMessageWithRetries(consumer);

                if (message == null) {
                    break;
                }

                var eventMeshMessage = EventMeshMessage.fromJmsMessage(message, agent.getId(), organizationId);
                eventMeshMessages.add(eventMeshMessage);
            }
            // Cancel consumption and add messages back to queue
            session.recover();

            log.debug("Recovered all consumed messages. They remain in the queue.");
        } catch (Exception e) {
            // Any failure, including one from recover, becomes an EventMeshException that carries
            // the cause's message, and the messages read so far are not returned.
            throw new EventMeshException(String.format("Exception during peek operation occurred: %s", e.getMessage()), e);
        }

        // Measured after the resources are closed, so closing time counts toward the summary.
        long totalElapsedMillis = System.currentTimeMillis() - startTime;
        String infoMessage = createInfoMessage(totalElapsedMillis, eventMeshMessages);
        return new EventMeshBrowseResponseV1(eventMeshMessages, infoMessage);
    }

    private static String createInfoMessage(long totalElapsedMillis, List<EventMeshMessage> eventMeshMessages) {
        // Integer division truncates, so 1999 ms is reported as 1 second.
        int elapsedSeconds = (int) (totalElapsedMillis / 1000);
        String infoMessage;
        // Past the budget, the reported time is fixed at 15 seconds instead of the real elapsed
        // time. A stop at 200 messages and a stop on an empty queue both take the completed
        // branch.
        if (totalElapsedMillis > TIMEOUT_OPERATION) {
            infoMessage = String.format("Operation exceeded the maximum allowed time of %d seconds. Retrieved %d items; skipping remaining messages.", TIMEOUT_OPERATION / 1000, eventMeshMessages.size());
        } else {
            infoMessage = String.format("Operation completed in %d seconds. Retrieved %d items.", elapsedSeconds, eventMeshMessages.size());
        }
        return infoMessage;
    }

    private Message tryReceiveMessageWithRetries(MessageConsumer consumer) throws JMSException {

        // First attempt. A null result means no message arrived within 300 ms.
        Message message = consumer.receive(TIMEOUT_MESSAGE);
        int retries = 0;
        while (message == null && retries < RETRY_THRESHOLD) {
            try {
                // Waits before the next attempt so that a message arriving late is still picked
                // up. With an empty queue the call returns null after four receives and three
                // pauses, about 2.1 seconds in all.
                Thread.sleep(TIMEOUT_MESSAGE);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying, so the method returns null and
                // the caller's loop ends.
                Thread.currentThread().interrupt();
                break;
            }
            message = consumer.receive(TIMEOUT_MESSAGE);
            retries++;
        }
        return message;
    }

}
