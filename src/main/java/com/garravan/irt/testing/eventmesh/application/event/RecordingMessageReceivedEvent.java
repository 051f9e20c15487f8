package com.garravan.irt.testing.eventmesh.application.event;

import com.garravan.irt.testing.eventmesh.infrastructure.dto.EventMeshMessage;

/**
 * Published by the Event Mesh recording listener for each message read from an agent's recording
 * queue.
 */
public record RecordingMessageReceivedEvent(EventMeshMessage eventMeshMessage) {
}
