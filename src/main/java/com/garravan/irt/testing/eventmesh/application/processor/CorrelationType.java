/*
 * Keys of the candidate map built by AbstractEventMeshProcessor.
 */
package com.garravan.irt.testing.eventmesh.application.processor;

/**
 * The two correlation ids an Event Mesh message can carry. Declaration order is the order in which
 * candidates are tried.
 */
public enum CorrelationType {
    JMS_CORRELATION_ID,
    SAP_MPL_CORRELATION_ID
}
