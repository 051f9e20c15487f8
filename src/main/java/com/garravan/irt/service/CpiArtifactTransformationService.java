/*
 * Lists the REST and SOAP API artifacts of a CPI tenant and converts selected ones into
 * integration flows. Listing walks the workspace OData service package by package. Conversion
 * downloads each artifact bundle, rewrites its manifest in toIntegrationFlowBundle, uploads the
 * result and, on request, deletes the source artifact through the public API. Both entry points
 * first check that the agent belongs to the organization and build one request context per call.
 */
package com.garravan.irt.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.cpi.integration.CpiIFlowUploader;
import com.garravan.irt.dao.service.AgentSearchService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * Turns CPI REST and SOAP API artifacts into ordinary integration flows: the artifact bundle is
 * downloaded, its bundle type is changed to IntegrationFlow and it is uploaded as iFlow
 * "&lt;id&gt;_IFlow" into the same package; the original can be deleted afterwards.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiArtifactTransformationService {

    /**
     * Artifact Type values the listing accepts; any other type is skipped.
     */
    static final Set<String> API_ARTIFACT_TYPES = Set.of("RESTAPIProvider", "SOAPAPIProvider");
    static final String WORKSPACE_PATH = "/odata/1.0/workspace.svc";
    /**
     * Appended to both the id and the display name of the created iFlow.
     */
    static final String IFLOW_SUFFIX = "_IFlow";

    private final AgentSearchService agentSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationRestClient integrationRestClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiIFlowUploader cpiIFlowUploader;

    public List<CpiArtifact> getRestAndSoapApis(String agentId, String organizationId) {
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<CpiArtifact> artifacts = new ArrayList<>();
        // One request fetches the package list, then one request per package fetches its
        // artifacts.
        JsonNode packages = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_WEB, WORKSPACE_PATH + "/ContentEntities.ContentPackages?$format=json");
        for (JsonNode contentPackage : results(packages)) {
            // Prefers TechnicalName and falls back to reg_id when it is missing or null; the
            // display name in turn falls back to this id.
            String packageId = contentPackage.path("TechnicalName").asText(contentPackage.path("reg_id").asText());
            String packageName = contentPackage.path("DisplayName").asText(packageId);
            JsonNode packageArtifacts = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_WEB,
                WORKSPACE_PATH + "/ContentEntities.ContentPackages('%s')/Artifacts?$format=json".formatted(IntegrationRestClient.encodeKey(contentPackage.path("reg_id").asText(packageId))));
            for (JsonNode artifact : results(packageArtifacts)) {
                if (!API_ARTIFACT_TYPES.contains(artifact.path("Type").asText())) {
                    continue;
                }
                CpiArtifact cpiArtifact = new CpiArtifact();
                // Name fills both the external id and the technical name, and the technical name
                // later becomes the base of the iFlow id.
                cpiArtifact.setExternalId(artifact.path("Name").asText());
                cpiArtifact.setTechnicalName(artifact.path("Name").asText());
                cpiArtifact.setDisplayedName(artifact.path("DisplayName").asText(artifact.path("Name").asText()));
                // asText(null) keeps a missing description or version as null instead of an empty
                // string.
                cpiArtifact.setDescription(artifact.path("Description").asText(null));
                cpiArtifact.setVersion(artifact.path("Version").asText(null));
                cpiArtifact.setPackageName(packageName);
                cpiArtifact.setPackageExternalId(packageId);
                artifacts.add(cpiArtifact);
            }
        }
        return artifacts;
    }

    /**
     * Artifacts are handled one by one, and a failure does not stop the loop: each error is logged
     * and collected. After all artifacts, one ApplicationException lists them, e.g. "Some
     * artifacts could not be transformed: A: msg; B: msg". Artifacts that succeeded stay
     * transformed.
     */
    public void transformToIFlows(String agentId, List<CpiArtifact> cpiArtifacts, boolean deleteInitialArtifacts, String organizationId) {
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<String> failures = new ArrayList<>();
        for (CpiArtifact artifact : cpiArtifacts) {
            try {
                byte[] bundle = cpiIntegrationFlowClient.downloadIFlow(requestContext, artifact.getPackageExternalId(), artifact.getExternalId());
                // Example: technical name OrdersApi gives the iFlow id OrdersApi_IFlow. A blank
                // display name falls back to the technical name before the suffix is added.
                String iflowId = artifact.getTechnicalName() + IFLOW_SUFFIX;
                cpiIFlowUploader.createOrUpdateIflow(agent, artifact.getPackageExternalId(), artifact.getPackageName(), artifact.getPackageExternalId(),
                    iflowId, StringUtils.defaultIfBlank(artifact.getDisplayedName(), artifact.getTechnicalName()) + IFLOW_SUFFIX,
                    artifact.getDescription(), toIntegrationFlowBundle(bundle, iflowId));
                // The source is deleted only after the upload has returned. If the delete fails,
                // the new iFlow remains and the artifact is still reported as failed.
                if (deleteInitialArtifacts) {
                    integrationRestClient.exchange(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.DELETE,
                        "/IntegrationDesigntimeArtifacts(Id='%s',Version='active')".formatted(IntegrationRestClient.encodeKey(artifact.getExternalId())), null, null);
                }
                log.info("API artifact {} was transformed to iFlow {} on agent {}", artifact.getTechnicalName(), iflowId, agent.getSystemId());
            } catch (Exception ex) {
                log.error("API artifact {} could not be transformed", artifact.getTechnicalName(), ex);
                failures.add("%s: %s".formatted(artifact.getTechnicalName(), ex.getMessage()));
            }
        }
        if (!failures.isEmpty()) {
            throw new ApplicationException("Some artifacts could not be transformed: " + String.join("; ", failures));
        }
    }

    /**
     * Rewrites the manifest: bundle type IntegrationFlow, symbolic name = the new iFlow id.
     */
    static byte[] toIntegrationFlowBundle(byte[] bundle, String iflowId) throws IOException {
        // Every entry is copied unchanged into a new archive except the manifest, which is
        // rewritten line by line.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipInputStream zipIn = new ZipInputStream(new ByteArrayInputStream(bundle)); ZipOutputStream zipOut = new ZipOutputStream(output)) {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry()) {
                // Reads the whole current entry; the next getNextEntry call moves on to the
                // following one.
                byte[] content = zipIn.readAllBytes();
                if ("META-INF/MANIFEST.MF".equals(entry.getName())) {
                    StringBuilder manifest = new StringBuilder();
                    boolean replaced = false;
                    // Splits on LF or CRLF; the rewritten manifest is joined with LF only.
                    for (String line : new String(content, StandardCharsets.UTF_8).split("\\r?\\n")) {
                        // Manifest continuation lines start with a space. Those following a
                        // replaced header belonged to its old value and are dropped; for example,
                        // a long Bundle-SymbolicName wrapped onto a second line loses that second
                        // line.
                        if (replaced && line.startsWith(" ")) {
                            continue;
                        }
                        replaced = false;
                        if (line.startsWith("SAP-BundleType:")) {
                            line = "SAP-BundleType: IntegrationFlow";
                            replaced = true;
                        } else if (line.startsWith("Bundle-SymbolicName:")) {
                            // Example: iflowId OrdersApi_IFlow gives "Bundle-SymbolicName:
                            // OrdersApi_IFlow; singleton:=true".
                            line = "Bundle-SymbolicName: " + iflowId + "; singleton:=true";
                            replaced = true;
                        }
                        manifest.append(line).append('\n');
                    }
                    content = manifest.toString().getBytes(StandardCharsets.UTF_8);
                }
                // A fresh entry carrying only the name, because the manifest's size changed and
                // the size and checksum recorded on the old entry would no longer match.
                zipOut.putNextEntry(new ZipEntry(entry.getName()));
                zipOut.write(content);
                zipOut.closeEntry();
            }
        }
        // Read only after the try block has closed the zip stream, which writes the archive's
        // central directory; bytes taken earlier would be an incomplete archive.
        return output.toByteArray();
    }

    /**
     * Accepts the OData shapes {d:{results:[...]}} and {d:[...]}. Anything else, including a
     * missing d, yields an empty list.
     */
    private static Iterable<JsonNode> results(JsonNode root) {
        JsonNode data = root.path("d");
        JsonNode results = data.has("results") ? data.path("results") : data;
        return results.isArray() ? results : List.of();
    }
}
