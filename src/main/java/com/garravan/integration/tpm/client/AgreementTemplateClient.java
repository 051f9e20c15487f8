/*
 * Reads agreement templates from the TPM API through the shared IntegrationRestClient and maps the
 * PascalCase answers onto AgreementTemplateMetadata, AdministrativeData and TpmObjectReference.
 * Every path starts from PATH, and each id placed in it first goes through TpmProfileReader.key.
 * Metadata read here, whether as a list or singly, is stamped with CLOUD_AGREEMENT_TEMPLATE before
 * it is returned, while getSingleRaw returns the answer text untouched. The two B2B scenario
 * details reads share detailsPath and return their data on its own, attached to no template.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Agreement templates (TPM API, PascalCase JSON). A missing template answers 404.
 * <ul>
 * <li>GET /api/1.0/agreementtemplates?latest=true  answer [{ObjectId, VersionGroupId, Name, Version, VersionNumber,
 * B2bScenarioDetailsId, TpmObjectReferences:[{ObjectType, ObjectId, Name}], ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/agreementtemplates/{versionId}  answer one such object</li>
 * <li>GET /api/1.0/agreementtemplates/{versionGroupId}/versions  answer all versions</li>
 * <li>GET /api/1.0/agreementtemplates/{versionId}/b2bscenariodetails/{detailsId}/administrativedata
 * answer {CreatedBy, CreatedAt, ModifiedBy, ModifiedAt}</li>
 * <li>GET /api/1.0/agreementtemplates/{versionId}/b2bscenariodetails/{detailsId}/integrationadvisorylinks
 * answer [{ObjectType (CLOUD_MIG/CLOUD_MAG), ObjectId, Name}]</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class AgreementTemplateClient {

    /**
     * Relative path; query strings and sub-paths are added to it by plain string concatenation.
     */
    private static final String PATH = "/agreementtemplates";

    private final IntegrationRestClient integrationRestClient;

    /**
     * The query flag goes straight after PATH without encoding, and every entry of the list is
     * stamped by readTemplates.
     */
    public List<AgreementTemplateMetadata> getLatestVersions(RequestContext requestContext) {
        return readTemplates(requestContext, PATH + "?latest=true");
    }

    public AgreementTemplateMetadata getSingleMetadata(RequestContext requestContext, String versionId) {
        AgreementTemplateMetadata template = IntegrationRestClient.readEntity(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, PATH + "/" + TpmProfileReader.key(versionId)),
            AgreementTemplateMetadata.class
        );
        // The type is always set here, overriding anything Jackson read, so the template can be
        // told apart from other TpmObjectMetadata downstream.
        template.setObjectType(TpmObjectType.CLOUD_AGREEMENT_TEMPLATE);
        return template;
    }

    /**
     * The whole template version as TPM answers it (CompanyData, B2bScenarioDetails, ...), kept
     * as the payload of its tracked object.
     */
    public String getSingleRaw(RequestContext requestContext, String versionId) {
        // Same URL as getSingleMetadata, but the answer is returned as text and not parsed, so
        // fields that AgreementTemplateMetadata lacks are kept.
        return integrationRestClient.getString(requestContext, IntegrationApi.TPM, PATH + "/" + TpmProfileReader.key(versionId));
    }

    /**
     * Takes the id shared by all versions of a template, not a version id, and returns every
     * version, each stamped like the latest list.
     */
    public List<AgreementTemplateMetadata> getAgreementTemplateVersions(RequestContext requestContext, String versionGroupId) {
        return readTemplates(requestContext, PATH + "/" + TpmProfileReader.key(versionGroupId) + "/versions");
    }

    /**
     * The result is returned alone; putting it into
     * AgreementTemplateMetadata.b2bScenarioDetailsAdministrativeData is left to the caller.
     */
    public AdministrativeData getB2bScenarioDetailsAdministrativeData(RequestContext requestContext, String versionId, String b2bScenarioDetailsId) {
        return IntegrationRestClient.readEntity(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, detailsPath(versionId, b2bScenarioDetailsId) + "/administrativedata"),
            AdministrativeData.class
        );
    }

    /**
     * The links are returned as parsed with no type stamped, because each reference carries its
     * own ObjectType.
     */
    public List<TpmObjectReference> getAgreementTemplateIntegrationAdvisoryLinks(RequestContext requestContext, String versionId, String b2bScenarioDetailsId) {
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, detailsPath(versionId, b2bScenarioDetailsId) + "/integrationadvisorylinks"),
            TpmObjectReference.class
        );
    }

    private List<AgreementTemplateMetadata> readTemplates(RequestContext requestContext, String path) {
        List<AgreementTemplateMetadata> templates = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, path), AgreementTemplateMetadata.class
        );
        // Stamps every entry in place; an empty answer gives an empty list with nothing to stamp.
        templates.forEach(template -> template.setObjectType(TpmObjectType.CLOUD_AGREEMENT_TEMPLATE));
        return templates;
    }

    /**
     * Both ids go through key, so version V1 and details D1 give
     * /agreementtemplates/{key(V1)}/b2bscenariodetails/{key(D1)}.
     */
    private static String detailsPath(String versionId, String b2bScenarioDetailsId) {
        return PATH + "/" + TpmProfileReader.key(versionId) + "/b2bscenariodetails/" + TpmProfileReader.key(b2bScenarioDetailsId);
    }
}
