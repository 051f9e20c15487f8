/*
 * Strategy deciding whether a previous and a target tracked object hold the same version, true
 * meaning equal.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import com.garravan.irt.common.model.TrackedObject;

/**
 * Equality check for objects that carry no version number (partner directory entries, security
 * content).
 */
public interface ObjectVersionComparator {

    boolean checkIfVersionsAreEqual(TrackedObject prevTrackedObject, TrackedObject targetTrackedObject);
}
