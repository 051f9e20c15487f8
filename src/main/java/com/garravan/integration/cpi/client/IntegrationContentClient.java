/*
 * Lists every deployed runtime artifact of the tenant through the public API and maps each entry
 * to IntegrationContent with readList.
 */
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Deployed artifacts through the public API.
 * <ul>
 * <li>GET /api/v1/IntegrationRuntimeArtifacts  entries {Id, Version, Name, Type, DeployedBy, DeployedOn, Status}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class IntegrationContentClient {

    private final IntegrationRestClient integrationRestClient;

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        // No runtime location is sent, so the list is not limited to one location.
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC, "/IntegrationRuntimeArtifacts"),
            IntegrationContent.class
        );
    }
}
