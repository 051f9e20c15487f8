/*
 * Selects which rule CompositeLandscape uses to validate how its landscapes connect.
 */
package com.garravan.irt.common.model.devops;

public enum TransportWorkflow {

    LATEST_VERSION,

    LOCKED_VERSION
}
