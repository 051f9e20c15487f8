/*
 * Immutable pairing of a tracked object with a free-text reason.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.irt.common.model.TrackedObject;

public record DeniedTrackedObject(
        TrackedObject trackedObject,
        String reason
) {
}
