/*
 * Reads the list of type systems from the TPM API as TypeSystem entries.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.trading.TypeSystem;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * <ul>
 * <li>GET /api/1.0/typesystems  answer [{Id, Acronym, Name}]</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class TpmInfrastructureClient {

    private final IntegrationRestClient integrationRestClient;

    /**
     * Unlike the profile and template reads, no object type is stamped. Entries are returned as
     * parsed, and an empty answer gives an empty list.
     */
    public List<TypeSystem> getAllTypeSystems(RequestContext requestContext) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/typesystems"), TypeSystem.class
        );
    }
}
