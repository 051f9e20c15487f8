package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

/**
 * Time spent downloading one version payload and its size in bytes.
 */
public record VersionDownloadMetrics(long downloadTime, long payloadSize) {
}
