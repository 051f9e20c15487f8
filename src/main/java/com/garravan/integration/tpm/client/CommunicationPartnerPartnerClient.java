/*
 * Reads communication partner profiles from the TPM API. Both the list read and the aggregated
 * read go to TpmProfileReader, which stamps list entries with CLOUD_COMMUNICATION_PARTNER and
 * keeps the aggregated answer's raw text.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * TPM API, PascalCase JSON.
 * <ul>
 * <li>GET /api/1.0/communicationpartners  answer [{ObjectId, Name, ShortName, Version, ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/communicationpartners/{id}/aggregated  answer {ObjectId, Name, Systems:[...], Identifiers:[...]}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class CommunicationPartnerPartnerClient {

    private final IntegrationRestClient integrationRestClient;

    /**
     * Each profile comes back as a TpmBusinessEntity; parentId stays unset for partners.
     */
    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return TpmProfileReader.readProfiles(integrationRestClient, requestContext, "/communicationpartners", TpmObjectType.CLOUD_COMMUNICATION_PARTNER);
    }

    /**
     * The partner id goes through key before it is placed in the path, and the result keeps the
     * full answer as its raw payload.
     */
    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerId) {
        return TpmProfileReader.readAggregated(integrationRestClient, requestContext, "/communicationpartners/" + TpmProfileReader.key(partnerId) + "/aggregated");
    }
}
