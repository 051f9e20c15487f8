/*
 * Holds the read steps shared by the profile clients, all on IntegrationApi.TPM with the caller's
 * IntegrationRestClient and RequestContext. readProfiles parses a list and stamps each entry with
 * the given type. readAggregated keeps both the parsed object and the exact answer text. key sends
 * every id through IntegrationRestClient.encodeKey before it goes into a path.
 */
package com.garravan.integration.tpm.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

/**
 * Reading of profile lists and aggregated profiles, shared by the company, trading partner and
 * communication partner clients.
 */
final class TpmProfileReader {

    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private TpmProfileReader() {
    }

    static List<TpmBusinessEntity> readProfiles(IntegrationRestClient integrationRestClient, RequestContext requestContext,
                                                String path, TpmObjectType objectType) {
        List<TpmBusinessEntity> profiles = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, path), TpmBusinessEntity.class
        );
        // The type comes from the caller's argument and overwrites any value read, since one
        // entity class serves four kinds of profile.
        profiles.forEach(profile -> profile.setObjectType(objectType));
        return profiles;
    }

    /**
     * Reads an aggregated profile ({ObjectId, Name, Systems:[...], Identifiers:[...]}) and keeps
     * the answer as raw payload.
     */
    static AggregatedTpmObject readAggregated(IntegrationRestClient integrationRestClient, RequestContext requestContext, String path) {
        // The answer is read as text first, so that one string is both parsed and kept; the
        // payload and the fields then come from the same answer.
        String response = integrationRestClient.getString(requestContext, IntegrationApi.TPM, path);
        JsonNode root = IntegrationRestClient.readTree(response);
        AggregatedTpmObject aggregatedTpmObject = IntegrationRestClient.convert(root, AggregatedTpmObject.class);
        // The raw payload is the response string untouched, not the object serialised again.
        aggregatedTpmObject.setRawPayload(response);
        return aggregatedTpmObject;
    }

    /**
     * Single place where ids are encoded in this package, so every client builds its paths the
     * same way.
     */
    static String key(String id) {
        return encodeKey(id);
    }
}
