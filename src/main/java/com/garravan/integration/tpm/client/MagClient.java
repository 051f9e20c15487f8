/*
 * Reads MAG objects from the Integration Advisor part of the TPM API: the latest version of each
 * object, the versions of one object, and a single version as raw JSON text. Parsed results are
 * stamped CLOUD_MAG so they carry their type like other TPM metadata. The raw read is left
 * unparsed.
 */
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Integration Advisor API, PascalCase JSON.
 * <ul>
 * <li>GET /api/1.0/mags?latest=true  answer [{ObjectId, ImportCorrelationGroupId, Name, Version, ModifiedBy, ModifiedDate}]</li>
 * <li>GET /api/1.0/mags/{objectId}/versions  answer [{ObjectId, VersionId, ImportCorrelationObjectId, Name, Version, Status,
 * ModifiedBy, ModifiedDate, TpmObjectReferences:[{ObjectType, ObjectId, Name}]}]</li>
 * <li>GET /api/1.0/mags/{versionId}  answer the full object (kept as raw JSON text)</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class MagClient {

    private final IntegrationRestClient integrationRestClient;

    /**
     * The query flag is fixed in the path; an empty answer gives an empty list.
     */
    public List<IntegrationAdvisoryObject> getAllLatestMetadata(RequestContext requestContext) {
        List<IntegrationAdvisoryObject> objects = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/mags?latest=true"), IntegrationAdvisoryObject.class
        );
        objects.forEach(object -> object.setObjectType(TpmObjectType.CLOUD_MAG));
        return objects;
    }

    /**
     * Takes an object id, while getRawById takes a version id, such as a VersionId from this list.
     */
    public List<MagVersion> getMagVersions(RequestContext requestContext, String objectId) {
        List<MagVersion> versions = IntegrationRestClient.readList(
            integrationRestClient.getJson(requestContext, IntegrationApi.TPM, "/mags/" + TpmProfileReader.key(objectId) + "/versions"),
            MagVersion.class
        );
        // Versions are parsed as MagVersion, which also holds TpmObjectReferences, and are stamped
        // like the latest list.
        versions.forEach(version -> version.setObjectType(TpmObjectType.CLOUD_MAG));
        return versions;
    }

    /**
     * Returns the answer text exactly as read so it can be kept as a payload; no type is set
     * because nothing is parsed.
     */
    public String getRawById(RequestContext requestContext, String versionId) {
        return integrationRestClient.getString(requestContext, IntegrationApi.TPM, "/mags/" + TpmProfileReader.key(versionId));
    }
}
