/*
 * Checks an agent's Event Mesh access with a round trip: it creates a fixed-name queue, publishes
 * a known text body to it, then peeks at the queue until that body appears or a time limit passes.
 * The outcome is written into the given test entry instead of being thrown. The queue is deleted
 * in a finally block whatever the outcome. Because the queue name is a constant, every run for an
 * agent creates, uses and removes the same queue.
 */
package com.garravan.irt.service.agent.test;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.monitoring.eventmesh.infrastructure.listener.EventMeshBrowser;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.rest.publicapi.v1.dto.eventMesh.EventMeshBrowseResponseV1;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;
import com.garravan.irt.testing.eventmesh.application.exception.EventMeshException;
import com.garravan.irt.testing.eventmesh.infrastructure.publisher.EventMeshPublisher;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import static java.lang.String.format;

@Slf4j
@Service
@RequiredArgsConstructor
public class EventMeshConnectionTester {

    private static final String QUEUE_NAME = "GarravanTestConnection";
    private static final String TEST_MESSAGE_BODY = "testMessage";
    /**
     * This limit is in milliseconds, since it is compared against differences of
     * System.currentTimeMillis(); the peek loop stops once 500 ms have passed since it started.
     */
    private static final long RETRY_THRESHOLD = 500;

    public record EventMeshTestConnection(TestConfigurationResultV1.Test testEntry, Agent agent) {

    }

    private final EventMeshCrudService eventMeshCrudService;
    private final EventMeshBrowser eventMeshBrowser;
    private final EventMeshPublisher eventMeshPublisher;

    /**
     * Tests the Event Mesh connection of the agent.
     *
     * Creates a dedicated queue, publishes a test message to it and checks
     * that the message can be read back from the queue. The queue is deleted afterwards.
     *
     * @param testEntry    object that will contain information about test result
     * @param agent        agent whose Event Mesh connection is tested
     */
    public void testEventMeshConnections(TestConfigurationResultV1.Test testEntry, Agent agent) {
        log.debug("#testEventMeshConnections: testEntry={}, agent={}", testEntry, agent.getSystemId());

        try {
            eventMeshCrudService.createQueue(QUEUE_NAME, agent); //create dedicated queue for test messages
            eventMeshPublisher.sendMessageToQueue(QUEUE_NAME, TEST_MESSAGE_BODY, agent.getSystemId(), null, false, agent.getOrganizationId());
            // A missing message is turned into an exception, so the catch below records it as
            // ERROR with the same message format as any other failure.
            boolean messageFound = waitForTestMessage(agent);
            if (!messageFound) {
                throw new EventMeshException(format("Subscriber failed to match testMessage for agent %s", agent.getSystemId()));
            }
            testEntry.setStatus(TestConfigurationResultV1.Status.SUCCESS);
        } catch (Exception e) {
            testEntry.setStatus(TestConfigurationResultV1.Status.ERROR);
            testEntry.setErrorMsg(format("Event Mesh connection failed: %s", e.getMessage()));
            log.debug("Agent {} Configuration Test. Event Mesh connection failed.", agent, e);
        } finally {
            // Deletion runs after success or failure, and a failed deletion is only logged, so it
            // cannot replace the status already set; the entry is then marked finished in every
            // case.
            try {
                eventMeshCrudService.deleteQueue(QUEUE_NAME, agent);
            } catch (Exception e) {
                log.debug("Agent {} Configuration Test. Event Mesh test queue deletion failed.", agent, e);
            }
            testEntry.setFinished(true);
        }
    }

    /**
     * Peeks at the queue again and again, checking all returned messages, skipping null ones and
     * matching on the exact body text. Returns true at the first match, or false once the time
     * limit is reached without a peek finding the message.
     */
    private boolean waitForTestMessage(Agent agent) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < RETRY_THRESHOLD) {
            EventMeshBrowseResponseV1 response = eventMeshBrowser.peekMessages(QUEUE_NAME, agent.getId(), agent.getOrganizationId());
            boolean found = response.getEventMeshMessages()
                    .stream()
                    .filter(Objects::nonNull)
                    .anyMatch(message -> TEST_MESSAGE_BODY.equals(message.getStringBody()));
            if (found) return true;
        }
        return false;
    }
}
