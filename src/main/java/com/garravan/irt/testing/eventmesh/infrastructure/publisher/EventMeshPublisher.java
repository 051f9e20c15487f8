/*
 * Publishes one text or bytes message to a queue or topic of an agent's Event Mesh, using a JMS
 * connection factory that must already be cached for that agent. The public methods differ only in
 * how they get the agent and which inputs they allow. Queue sends look the agent up by system id
 * and organization, and never carry a byte payload or custom header. Topic sends take the agent as
 * given. Both go through send, which opens a connection, session and producer for that one
 * message, closes them afterwards, and wraps any JMSException in EventMeshException.
 */
package com.garravan.irt.testing.eventmesh.infrastructure.publisher;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Session;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

/**
 * Sends messages to a queue or topic of an agent's Event Mesh. The correlation id goes to the JMS
 * correlation id, or to the SAP_MplCorrelationId property when the object correlates by MPL.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EventMeshPublisher {

    /**
     * Property name that takes the correlation id instead of the JMS header when
     * shouldUseMplCorrelationId is true.
     */
    private static final String SAP_MPL_CORRELATION_ID = "SAP_MplCorrelationId";

    /**
     * Its sub cache maps keys built from agent id and organization id to connection factories.
     * Send only reads from it, so a missing entry means the credentials were never configured.
     */
    private final JmsConnectionFactoryProvider jmsConnectionFactoryProvider;
    private final AgentDao agentDao;

    public void sendMessageToQueue(String queueName, String body, String agentSystemId, String correlationId,
                                   boolean shouldUseMplCorrelationId, String organizationId) {
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        // Checked here because send dereferences the agent straight away.
        if (agent == null) {
            throw new EventMeshException(String.format("Agent %s not found", agentSystemId));
        }
        // A null payload and a null custom header mean a queue message is always a text message
        // with no extra property.
        send(agent, false, queueName, null, body, correlationId, null, shouldUseMplCorrelationId);
    }

    /**
     * The byte payload wins over the string body when both are given.
     */
    public void sendMessageToTopic(String topicName, String body, byte[] payload, String correlationId,
                                   Pair<String, String> customHeader, boolean shouldUseMplCorrelationId, Agent agent) {
        // The agent must not be null, because send reads its system id before anything else.
        send(agent, true, topicName, payload, body, correlationId, customHeader, shouldUseMplCorrelationId);
    }

    private void send(Agent agent, boolean topic, String destinationName, byte[] payload, String body, String correlationId,
                      Pair<String, String> customHeader, boolean shouldUseMplCorrelationId) {
        log.debug("#send: agent={}, topic={}, destination={}, correlationId={}", agent.getSystemId(), topic, destinationName, correlationId);
        // Must match the key under which the provider cached the factory, or the lookup below
        // finds nothing.
        String key = JmsConnectionFactoryProvider.createEventMeshKey(agent.getId(), agent.getOrganizationId());
        ConnectionFactory connectionFactory = jmsConnectionFactoryProvider.getConnectionFactoryCacheSub().get(key);
        if (connectionFactory == null) {
            throw new EventMeshException(String.format(
                "Event Mesh credentials not configured for agent system id %s. Please go to agent settings and configure them.",
                agent.getSystemId()
            ));
        }

        // Try-with-resources closes the session and then the connection, also when creating or
        // sending the message throws.
        try (Connection connection = connectionFactory.createConnection();
             Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
            Destination destination = topic ? session.createTopic(destinationName) : session.createQueue(destinationName);
            Message message;
            // A non-null payload wins, even an empty array, which gives a bytes message with no
            // content.
            if (payload != null) {
                BytesMessage bytesMessage = session.createBytesMessage();
                bytesMessage.writeBytes(payload);
                message = bytesMessage;
            } else {
                message = session.createTextMessage(body);
            }
            // A null or blank correlation id sets neither the JMS header nor the property.
            if (StringUtils.isNotBlank(correlationId)) {
                if (shouldUseMplCorrelationId) {
                    message.setStringProperty(SAP_MPL_CORRELATION_ID, correlationId);
                } else {
                    message.setJMSCorrelationID(correlationId);
                }
            }
            if (customHeader != null) {
                // Set after the correlation id, so a custom header named SAP_MplCorrelationId
                // overwrites the value written above.
                message.setStringProperty(customHeader.getKey(), customHeader.getValue());
            }
            try (MessageProducer producer = session.createProducer(destination)) {
                producer.send(message);
            }
        } catch (JMSException ex) {
            // Only JMS failures are wrapped here; the missing-factory error above is raised before
            // any connection opens.
            throw new EventMeshException(String.format("Can't send message to %s %s: %s", topic ? "topic" : "queue", destinationName, ex.getMessage()), ex);
        }
    }
}
