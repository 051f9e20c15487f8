/*
 * Reads MIG objects from the Integration Advisor part of the TPM API: the latest version of each
 * object, the versions of one object, and a single version as raw JSON text. Parsed results are
 * stamped CLOUD_MIG so they carry their type like other TPM metadata. The raw read is returned
 * unparsed.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Integration Advisor API, PascalCase JSON.
 * <ul>
 * <li>GET /api/1.0/migs?latest=true  answer [{ObjectId, ImportCorrelationGroupId, Name, Version, ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/migs/{objectId}/versions  answer [{ObjectId, VersionId, ImportCorrelationObjectId, Name, Version, Status,
 * ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/migs/{versionId}  answer the full object (kept as raw JSON text)</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class MigClient {

    private final IntegrationRestClient integrationRestClient;

    /**
     * The query flag is fixed in the path; an empty answer gives an empty list with nothing to
     * stamp.
     */
    public List<IntegrationAdvisoryObject> getAllLatestMetadata(RequestContext requestContext) {
        List<IntegrationAdvisoryObject> objects = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/migs?latest=true"), IntegrationAdvisoryObject.class
        );
        objects.forEach(object -> object.setObjectType(TpmObjectType.CLOUD_MIG));
        return objects;
    }

    /**
     * Takes an object id, while getRawById takes a version id. Versions are parsed as
     * IntegrationAdvisoryObjectVersion rather than MagVersion, since MIG versions carry no
     * references.
     */
    public List<IntegrationAdvisoryObjectVersion> getMigVersions(RequestContext requestContext, String objectId) {
        List<IntegrationAdvisoryObjectVersion> versions = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/migs/" + TpmProfileReader.key(objectId) + "/versions"),
            IntegrationAdvisoryObjectVersion.class
        );
        // Stamps each version in place, so the caller gets the same list the parser built.
        versions.forEach(version -> version.setObjectType(TpmObjectType.CLOUD_MIG));
        return versions;
    }

    /**
     * Returns the answer text exactly as read so it can be kept as a payload; no type is set
     * because nothing is parsed.
     */
    public String getRawById(RequestContext requestContext, String versionId) {
        return integrationRestClient.getString(requestContext, IntegrationApi.TPM, "/migs/" + TpmProfileReader.key(versionId));
    }
}
