/*
 * Lists the design-time artifacts of one type in one package and maps each JSON entry to a
 * CpiArtifact. The navigation property of the artifact type selects which collection of the
 * package is read. Package name and package external id come from the caller, not from the
 * response.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Artifacts of one package.
 * <ul>
 * <li>GET /api/v1/IntegrationPackages('{packageId}')/IntegrationDesigntimeArtifacts (IFlows),
 * /MessageMappingDesigntimeArtifacts, /ValueMappingDesigntimeArtifacts,
 * /ScriptCollectionDesigntimeArtifacts; entries {Id, Name, Description, Version, PackageId}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class CpiRuntimeArtifactClient {

    private final IntegrationRestClient integrationRestClient;

    public List<CpiArtifact> getArtifactsByPackage(
        RequestContext requestContext,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        CpiArtifactType artifactType
    ) {
        // The package key is escaped with encodeKey, and the artifact type supplies the last path
        // segment.
        JsonNode root = integrationRestClient.getJson(
            requestContext,
            IntegrationApi.CPI_PUBLIC,
            "/IntegrationPackages('" + encodeKey(packageTechnicalName) + "')/" + artifactType.getPackageNavigationProperty()
        );
        List<CpiArtifact> artifacts = new ArrayList<>();
        for (JsonNode entry : IntegrationRestClient.readList(root, JsonNode.class)) {
            CpiArtifact artifact = new CpiArtifact();
            // Id fills both the external id and the technical name; asText() gives an empty string
            // when Id is missing, while the other fields below fall back to null.
            artifact.setExternalId(entry.path("Id").asText());
            artifact.setTechnicalName(entry.path("Id").asText());
            artifact.setDisplayedName(entry.path("Name").asText(null));
            artifact.setDescription(entry.path("Description").asText(null));
            artifact.setVersion(entry.path("Version").asText(null));
            // These package fields are copied from the arguments, so every artifact in the list
            // carries the same values.
            artifact.setPackageName(packageDisplayedName);
            artifact.setPackageExternalId(packageExternalId);
            artifact.setType(artifactType);
            artifacts.add(artifact);
        }
        return artifacts;
    }
}
