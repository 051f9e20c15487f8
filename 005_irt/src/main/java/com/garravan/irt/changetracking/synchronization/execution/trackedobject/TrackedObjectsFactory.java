/*
 * Gives tracked object factories a shared helper that stamps a tracked object with its agent's
 * system id.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

public abstract class TrackedObjectsFactory {

    protected static void setSystemIdToAdditionalData(TrackedObject trackedObject,
                                                      Agent agent) {
        // Fresh additional data replaces any existing data instead of merging with it, and is
        // serialized at once so that the stored form matches.
        TrackedObject.AdditionalData additionalData = new TrackedObject.AdditionalData();
        additionalData.setSystemId(agent.getSystemId());
        trackedObject.setDeserializedAdditionalData(additionalData);
        trackedObject.serializeAdditionalData();
    }
}
