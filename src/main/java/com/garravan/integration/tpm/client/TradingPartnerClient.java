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
 * <li>GET /api/1.0/partners  answer [{ObjectId, Name, ShortName, Version, ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/partners/{id}/aggregated  answer {ObjectId, Name, Systems:[...], Identifiers:[...]}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class TradingPartnerClient {

    private final IntegrationRestClient integrationRestClient;

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return TpmProfileReader.readProfiles(integrationRestClient, requestContext, "/partners", TpmObjectType.CLOUD_TRADING_PARTNER);
    }

    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerId) {
        return TpmProfileReader.readAggregated(integrationRestClient, requestContext, "/partners/" + TpmProfileReader.key(partnerId) + "/aggregated");
    }
}
