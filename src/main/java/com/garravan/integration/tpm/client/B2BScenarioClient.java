/*
 * Lists the B2B scenarios of an agreement from the TPM API and finds one of them by its source
 * string. A listing needs both the agreement id and its B2B scenario details id. Every scenario
 * read is stamped with its type and both ids, and getSource relies on the stamped details id. The
 * single lookup first reads the agreement through AgreementClient and then scans the full list.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * <ul>
 * <li>GET /api/1.0/agreements/{agreementId}/b2bscenariodetails/{b2bScenarioDetailsId}/b2bscenarios
 * answer [{ObjectId, Name, Version, Direction (INBOUND/OUTBOUND), ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/agreements/{agreementId}  (to find the details id of one agreement)</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class B2BScenarioClient {

    private final IntegrationRestClient integrationRestClient;
    private final AgreementClient agreementClient;

    /**
     * The agreement must carry its objectId; the returned list is mutable and every entry is
     * stamped, so it can be searched by getSource.
     */
    public List<B2BScenarioMetadata> getB2BScenariosForAgreement(RequestContext requestContext, TpmObjectMetadata agreement) {
        // an agreement without scenario details (e.g. just created, not yet edited) has no B2B scenarios
        if (agreement.getB2bScenarioDetailsId() == null) {
            return new ArrayList<>();
        }
        List<B2BScenarioMetadata> b2bScenarios = IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext,
                IntegrationApi.TPM,
                "/agreements/" + TpmProfileReader.key(agreement.getObjectId())
                    + "/b2bscenariodetails/" + TpmProfileReader.key(agreement.getB2bScenarioDetailsId()) + "/b2bscenarios"
            ),
            B2BScenarioMetadata.class
        );
        b2bScenarios.forEach(b2bScenario -> {
            b2bScenario.setObjectType(TpmObjectType.CLOUD_B2B_SCENARIO);
            b2bScenario.setAgreementId(agreement.getObjectId());
            // Without the details id, getSource would give "null|<id>" and no lookup by source
            // would match.
            b2bScenario.setB2bScenarioDetailsId(agreement.getB2bScenarioDetailsId());
        });
        return b2bScenarios;
    }

    /**
     * @param b2bScenarioSource see {@link B2BScenarioMetadata#getSource()}
     * @throws ClientIntegrationException when the agreement has no such scenario
     */
    public B2BScenarioMetadata getSingleMetadata(RequestContext requestContext, String agreementId, String b2bScenarioSource) {
        TpmObjectMetadata agreement = agreementClient.getSingleMetadata(requestContext, agreementId);
        // Compares the caller's source with each scenario's details id and id joined by '|', for
        // example "D1|S7". The first match wins. An agreement without details, or with no matching
        // scenario, ends in the exception.
        return getB2BScenariosForAgreement(requestContext, agreement).stream()
            .filter(b2bScenario -> StringUtils.equals(b2bScenario.getSource(), b2bScenarioSource))
            .findFirst()
            .orElseThrow(() -> new ClientIntegrationException(
                String.format("B2B scenario %s is not found in agreement %s", b2bScenarioSource, agreementId)
            ));
    }
}
