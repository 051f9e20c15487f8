/*
 * Calls the agreement endpoints of the TPM REST API through the shared IntegrationRestClient, one
 * request per method. The read methods parse JSON into TpmObjectMetadata and set the object type
 * themselves. createAgreement takes the new agreement's ID from the body, or failing that from the
 * Location header. The other methods send POSTs and DELETEs with a null or small JSON body and
 * ignore the answer. Every per-agreement path passes the ID through TpmProfileReader.key.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.agreement.AgreementCreationRequest;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * <ul>
 * <li>GET /api/1.0/agreements  answer [{ObjectId, Name, Version, B2bScenarioDetailsId, ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/agreements/{id}  answer one such object</li>
 * <li>POST /api/1.0/agreements  body {@link AgreementCreationRequest}, answer {ObjectId} (or the id as last
 * segment of the Location header)</li>
 * <li>POST /api/1.0/agreements/{id}/activate, POST /api/1.0/agreements/{id}/deactivate</li>
 * <li>POST /api/1.0/agreements/{id}/b2bscenarios/update  body {B2bScenarioIds: [...]}: takes the current
 * versions of the B2B scenarios into the agreement</li>
 * <li>DELETE /api/1.0/agreements/{id}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class AgreementClient {

    private static final String AGREEMENTS_PATH = "/agreements";

    private final IntegrationRestClient integrationRestClient;

    public List<TpmObjectMetadata> getAllMetadata(RequestContext requestContext) {
        List<TpmObjectMetadata> agreements = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/agreements"), TpmObjectMetadata.class
        );
        // The type is stamped on each element here, so every item from this endpoint is reported
        // as a cloud agreement.
        agreements.forEach(agreement -> agreement.setObjectType(TpmObjectType.CLOUD_AGREEMENT));
        return agreements;
    }

    public TpmObjectMetadata getSingleMetadata(RequestContext requestContext, String agreementId) {
        TpmObjectMetadata agreement = IntegrationRestClient.readEntity(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/agreements/" + TpmProfileReader.key(agreementId)),
            TpmObjectMetadata.class
        );
        agreement.setObjectType(TpmObjectType.CLOUD_AGREEMENT);
        return agreement;
    }

    /**
     * @return the id of the created agreement
     */
    public String createAgreement(RequestContext requestContext, AgreementCreationRequest agreementCreationRequest) {
        ResponseEntity<String> response = integrationRestClient.sendJson(
            requestContext, IntegrationApi.TPM, HttpMethod.POST, AGREEMENTS_PATH, agreementCreationRequest
        );
        // asText(null) yields null when ObjectId is absent or JSON null. The blank checks below
        // treat that as missing, the same as an empty or whitespace-only ID.
        String agreementId = IntegrationRestClient.readTree(response.getBody()).path("ObjectId").asText(null);
        URI location = response.getHeaders().getLocation();
        // The Location header is used only when the body gave no ID. One trailing slash is dropped
        // before the last segment is taken, so /api/1.0/agreements/a1b2/ becomes
        // /api/1.0/agreements/a1b2, giving a1b2.
        if (StringUtils.isBlank(agreementId) && location != null) {
            agreementId = StringUtils.substringAfterLast(StringUtils.removeEnd(location.getPath(), "/"), "/");
        }
        // Reached when the POST returned but neither the body nor the header gave an ID. The
        // exception names the agreement, since without an ID the caller cannot address it in later
        // calls.
        if (StringUtils.isBlank(agreementId)) {
            throw new ClientIntegrationException("Agreement '%s' was created but its id is missing in the answer".formatted(agreementCreationRequest.getName()));
        }
        return agreementId;
    }

    public void activateAgreement(RequestContext requestContext, String agreementId) {
        // Sent with a null body, and the answer is not read. Deactivation and deletion work the
        // same way.
        integrationRestClient.sendJson(requestContext, IntegrationApi.TPM, HttpMethod.POST, agreementPath(agreementId) + "/activate", null);
    }

    public void deactivateAgreement(RequestContext requestContext, String agreementId) {
        integrationRestClient.sendJson(requestContext, IntegrationApi.TPM, HttpMethod.POST, agreementPath(agreementId) + "/deactivate", null);
    }

    public void deleteAgreement(RequestContext requestContext, String agreementId) {
        integrationRestClient.sendJson(requestContext, IntegrationApi.TPM, HttpMethod.DELETE, agreementPath(agreementId), null);
    }

    public void updateAgreementB2BScenarios(RequestContext requestContext, String agreementId, List<String> b2bScenarioIds) {
        // Map.of rejects null values, so b2bScenarioIds must not be null.
        integrationRestClient.sendJson(
            requestContext, IntegrationApi.TPM, HttpMethod.POST, agreementPath(agreementId) + "/b2bscenarios/update",
            Map.of("B2bScenarioIds", b2bScenarioIds)
        );
    }

    /**
     * Builds the per-agreement path shared by activation, deactivation, deletion and the scenario
     * update. getSingleMetadata builds the same path inline.
     */
    private static String agreementPath(String agreementId) {
        return AGREEMENTS_PATH + "/" + TpmProfileReader.key(agreementId);
    }
}
