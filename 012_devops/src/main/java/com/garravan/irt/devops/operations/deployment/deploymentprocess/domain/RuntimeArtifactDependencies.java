/*
 * Holds two maps keyed by tracked object id: all children and the parents of each object. empty()
 * supplies immutable empty maps for when no dependencies exist.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.TrackedObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public record RuntimeArtifactDependencies(Map<String, Set<TrackedObject>> allChildrenByTrackedObjectId,
                                          Map<String, Set<TrackedObject>> parentsByTrackedObjectId) {

    public static RuntimeArtifactDependencies empty() {
        return new RuntimeArtifactDependencies(Collections.emptyMap(), Collections.emptyMap());
    }

}
