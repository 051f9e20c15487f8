/*
 * Reads the company profile and its subsidiaries from the TPM API through TpmProfileReader. List
 * reads stamp each entry with its object type, and aggregated reads keep the raw answer text.
 * Subsidiary paths sit beneath a company id, so a caller needs the company's id, as getAllMetadata
 * lists it, before it can reach any subsidiary.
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
 * Company profile and subsidiaries (TPM API, PascalCase JSON).
 * <ul>
 * <li>GET /api/1.0/company  answer [{ObjectId, Name, ShortName, Version, ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/company/aggregated  answer {ObjectId, Name, Systems:[...], Identifiers:[...]}</li>
 * <li>GET /api/1.0/company/{companyId}/subsidiaries  answer [{ObjectId, Name, ...}]</li>
 * <li>GET /api/1.0/company/{companyId}/subsidiaries/{subsidiaryId}/aggregated</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class CompanyProfileClient {

    private final IntegrationRestClient integrationRestClient;

    /**
     * Every entry of the list is stamped CLOUD_COMPANY_PROFILE.
     */
    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return TpmProfileReader.readProfiles(integrationRestClient, requestContext, "/company", TpmObjectType.CLOUD_COMPANY_PROFILE);
    }

    public List<TpmBusinessEntity> getSubsidiaries(RequestContext requestContext, String companyId) {
        List<TpmBusinessEntity> subsidiaries = TpmProfileReader.readProfiles(
            integrationRestClient, requestContext, "/company/" + TpmProfileReader.key(companyId) + "/subsidiaries", TpmObjectType.CLOUD_SUBSIDIARY
        );
        // The parent id is the company id exactly as the caller gave it, not its encoded key, so
        // it can be compared with a company's objectId.
        subsidiaries.forEach(subsidiary -> subsidiary.setParentId(companyId));
        return subsidiaries;
    }

    /**
     * No id goes into this path; the aggregated company is read directly.
     */
    public AggregatedTpmObject getAggregatedCompany(RequestContext requestContext) {
        return TpmProfileReader.readAggregated(integrationRestClient, requestContext, "/company/aggregated");
    }

    /**
     * Both ids are encoded through key, and a subsidiary is reached only beneath its company.
     */
    public AggregatedTpmObject getAggregatedSubsidiary(RequestContext requestContext, String companyId, String subsidiaryId) {
        return TpmProfileReader.readAggregated(
            integrationRestClient,
            requestContext,
            "/company/" + TpmProfileReader.key(companyId) + "/subsidiaries/" + TpmProfileReader.key(subsidiaryId) + "/aggregated"
        );
    }
}
