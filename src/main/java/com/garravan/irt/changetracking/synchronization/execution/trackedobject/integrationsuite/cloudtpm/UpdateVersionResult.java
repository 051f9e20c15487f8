package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

/**
 * Result of refreshing a local version from its changed remote version.
 */
public record UpdateVersionResult(VersionDownloadMetrics versionDownloadMetrics) {
}
