package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.irt.common.model.TrackedObject;

/**
 * A version created from a remote version that has no local copy yet.
 */
public record NewVersionResult(TrackedObject newVersion, VersionDownloadMetrics versionDownloadMetrics) {
}
