/*
 * Fetches the tenant's runtime locations from the web Operations command endpoint and converts the
 * whole JSON answer into a RuntimeLocationsResponse. It goes through IntegrationApi.CPI_WEB, the
 * same API as the workspace calls, rather than the public OData API.
 */
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.monitoring.RuntimeLocationsResponse;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * <ul>
 * <li>GET /itspaces/Operations/com.sap.it.op.srv.commands.dashboard.RuntimeLocationListCommand
 * answer {"runtimeLocations":[{id, displayName, typeId ("cloudintegration" / "neuronedge"), state ("Active")}]}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class OperationsClient {

    private final IntegrationRestClient integrationRestClient;

    public RuntimeLocationsResponse getRuntimeLocations(RequestContext requestContext) {
        // convert maps the root object as a whole, unlike readList, because this answer is a plain
        // object holding a runtimeLocations array rather than a d.results list.
        return IntegrationRestClient.convert(
            integrationRestClient.getJson(
                requestContext, IntegrationApi.CPI_WEB, "/Operations/com.sap.it.op.srv.commands.dashboard.RuntimeLocationListCommand"
            ),
            RuntimeLocationsResponse.class
        );
    }
}
