/*
 * Carries what a documentation request for one iFlow needs: the tracked object, its agent, the
 * organization and the force-sync and batch-mode flags.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

/**
 * Asks for (re)generation of the documentation of an iFlow tracked object.
 */
public record IflowDocumentationRequestCreationEvent(
    TrackedObject trackedObject,
    Agent agent,
    String organizationId,
    boolean forceSync,
    boolean batchMode
) {

    /**
     * Bean-style accessor next to the record's own forceSync(); both return the same component.
     */
    public boolean isForceSync() {
        return forceSync;
    }
}
