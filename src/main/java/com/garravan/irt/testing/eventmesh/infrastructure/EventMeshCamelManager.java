/*
 * Starts and stops one plain JMS consumer per agent and queue on the agent's Event Mesh connection
 * factory, keyed in a concurrent map. The two public create methods differ only in the event type
 * that wraps each received message, which is then handed to Spring's event publisher so that
 * listeners elsewhere do the processing. The connection factory must already be cached by
 * JmsConnectionFactoryProvider for the agent, otherwise creation fails. Removing a route or
 * shutting down closes the JMS connection, which also ends its session and consumer.
 */
package com.garravan.irt.testing.eventmesh.infrastructure;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.testing.eventmesh.application.event.RecordingMessageReceivedEvent;
import com.garravan.irt.testing.eventmesh.application.event.TestingMessageReceivedEvent;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;

import jakarta.annotation.PreDestroy;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Keeps the JMS consumers ("Garravan routes") that listen on the Garravan queues of the agents'
 * Event Mesh. Each received message is turned into an {@link EventMeshMessage} and published as a
 * {@link RecordingMessageReceivedEvent} or {@link TestingMessageReceivedEvent}; the processors
 * handle them. One route per agent and queue; creating an existing one does nothing.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EventMeshCamelManager {

    private final JmsConnectionFactoryProvider jmsConnectionFactoryProvider;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Route id to the open connection of that route. An entry exists only once its consumer has
     * started, because a failed start throws out of computeIfAbsent and records nothing.
     */
    private final Map<String, Connection> routes = new ConcurrentHashMap<>();

    public void createEventMeshListenerForRecording(String queueName, Agent agent) {
        createGarravanRoute(queueName, agent, RecordingMessageReceivedEvent::new);
    }

    public void createEventMeshListenerForTesting(String queueName, Agent agent) {
        createGarravanRoute(queueName, agent, TestingMessageReceivedEvent::new);
    }

    /**
     * Stops and forgets the route of the queue; a missing route is ignored.
     */
    public void removeGarravanRoute(String queueName, Agent agent) {
        // Removed from the map before closing, so a later create call starts a fresh consumer
        // instead of finding the closed connection.
        Connection connection = routes.remove(buildRouteId(queueName, agent));
        if (connection == null) {
            log.debug("No Garravan route for queue {} of agent {}", queueName, agent.getSystemId());
            return;
        }
        closeQuietly(connection);
        log.info("Removed Garravan route for queue {} of agent {}", queueName, agent.getSystemId());
    }

    private void createGarravanRoute(String queueName, Agent agent, Function<EventMeshMessage, Object> eventFactory) {
        String routeId = buildRouteId(queueName, agent);
        // computeIfAbsent starts the consumer at most once per route id; calling create again for
        // the same agent and queue keeps the running route.
        routes.computeIfAbsent(routeId, key -> startConsumer(queueName, agent, eventFactory));
    }

    private Connection startConsumer(String queueName, Agent agent, Function<EventMeshMessage, Object> eventFactory) {
        String key = JmsConnectionFactoryProvider.createEventMeshKey(agent.getId(), agent.getOrganizationId());
        // Looked up by agent id and organization id, so two agents never share a connection
        // factory.
        ConnectionFactory connectionFactory = jmsConnectionFactoryProvider.getConnectionFactoryCacheSub().get(key);
        if (connectionFactory == null) {
            throw new EventMeshException(String.format(
                "Event Mesh credentials not configured for agent system id %s. Please go to agent settings and configure them.",
                agent.getSystemId()
            ));
        }

        Connection connection = null;
        try {
            connection = connectionFactory.createConnection();
            // Non-transacted with AUTO_ACKNOWLEDGE: a message counts as consumed once the listener
            // returns.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue(queueName));
            // The listener runs on the JMS provider's thread and builds the message with the
            // agent's id and organization, so the processors can tell which agent it came from.
            consumer.setMessageListener(message -> {
                try {
                    EventMeshMessage eventMeshMessage = EventMeshMessage.fromJmsMessage(message, agent.getId(), agent.getOrganizationId());
                    applicationEventPublisher.publishEvent(eventFactory.apply(eventMeshMessage));
                } catch (Exception ex) {
                    log.error("Can't process Event Mesh message from queue {} of agent {}", queueName, agent.getSystemId(), ex);
                }
            });
            // Started only after the listener is set, so no message arrives before a handler is
            // there.
            connection.start();
            log.info("Started Garravan route for queue {} of agent {}", queueName, agent.getSystemId());
            return connection;
        } catch (JMSException ex) {
            // Null when createConnection itself failed; otherwise the half-built connection is
            // closed before the error is thrown.
            if (connection != null) {
                closeQuietly(connection);
            }
            throw new EventMeshException(String.format("Can't listen to queue %s: %s", queueName, ex.getMessage()), ex);
        }
    }

    @PreDestroy
    void stopAll() {
        // Runs at context shutdown and closes every open route; a close failure is only logged, so
        // the remaining connections are still closed.
        routes.values().forEach(this::closeQuietly);
        routes.clear();
    }

    private void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (JMSException ex) {
            log.warn("Can't close Event Mesh connection", ex);
        }
    }

    private static String buildRouteId(String queueName, Agent agent) {
        // For example, agent id "a1" and queue "garravan/irt/testing/a1" give
        // "a1|garravan/irt/testing/a1".
        return agent.getId() + "|" + queueName;
    }
}
