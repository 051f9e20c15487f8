/*
 * Selects which of the three results TransportItemComparisonService.compareObjects builds for a
 * transport item.
 */
package com.garravan.irt.devops.transport.diff;

/**
 * How the object version of a transport item is compared with the version it replaces.
 */
public enum ComparisonMode {
    PAYLOAD_DIFF,
    BPMN_VIEWER_DIFF,
    MESSAGE_MAPPING_DIFF
}
