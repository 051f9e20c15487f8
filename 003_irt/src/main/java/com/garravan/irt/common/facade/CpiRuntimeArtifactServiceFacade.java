/*
 * Contract for fetching a runtime integration artifact by artifact id, optionally narrowed by
 * package id, using the caller's request context.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

public interface CpiRuntimeArtifactServiceFacade {

    IntegrationContent getRuntimeArtifact(String artifactId, RequestContext requestContextInput);

    IntegrationContent getRuntimeArtifact(String packageId, String artifactId, RequestContext requestContextInput);
}
