/*
 * Thrown by the Camel manager when an agent lacks Event Mesh credentials or a queue can't be
 * listened to; the two-argument form keeps the JMSException as cause.
 */
package com.garravan.irt.testing.eventmesh.application.exception;

/**
 * Unchecked failure of an Event Mesh operation (connection, queue, publish, received message).
 */
public class EventMeshException extends RuntimeException {

    public EventMeshException(String message) {
        super(message);
    }

    public EventMeshException(String message, Throwable cause) {
        super(message, cause);
    }
}
