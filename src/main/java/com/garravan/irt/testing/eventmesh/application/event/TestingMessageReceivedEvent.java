package com.garravan.irt.testing.eventmesh.application.event;

import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;

/**
 * Published by the Event Mesh testing listener for each message read from an agent's testing
 * queue.
 */
public record TestingMessageReceivedEvent(EventMeshMessage eventMeshMessage) {
}
