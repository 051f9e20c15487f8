/*
 * Drives the design-time lifecycle of IFlows and related artifacts: create, update, download,
 * deploy, undeploy, poll deploy status and set the message processing log level. Every call goes
 * through the shared IntegrationRestClient, mostly against the CPI_PUBLIC API, with the log-level
 * command sent to CPI_WEB. Artifact keys in URL paths are escaped with encodeKey. Query values are
 * wrapped in single quotes before encodeQueryParam, so the quotes are encoded too. deployArtifact
 * returns a task id that callers pass to checkDeploymentStatus to poll the result. artifactPath
 * and incrementPatchVersion are package-private and also used by the other clients in this
 * package.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;
import static com.garravan.integration.common.client.IntegrationRestClient.encodeQueryParam;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;

import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Design-time IFlow operations and IFlow log levels.
 * <ul>
 * <li>POST /api/v1/IntegrationDesigntimeArtifacts  body {Id, Name, Description, PackageId, ArtifactContent(base64)}</li>
 * <li>PUT /api/v1/IntegrationDesigntimeArtifacts(Id='{id}',Version='active')  body {Name, ArtifactContent}; 423 = locked</li>
 * <li>GET /api/v1/IntegrationDesigntimeArtifacts(Id='{id}',Version='active')  (reads Version before saving a version)</li>
 * <li>POST /api/v1/IntegrationDesigntimeArtifactSaveAsVersion?Id='{id}'&amp;SaveAsVersion='{version}'</li>
 * <li>GET /api/v1/IntegrationDesigntimeArtifacts(Id='{id}',Version='active')/$value  (bundle zip)</li>
 * <li>GET /api/v1/BuildAndDeployStatus(TaskId='{taskId}')  answer d.Status (DEPLOYING, SUCCESS, FAIL)</li>
 * <li>POST /api/v1/Deploy{Integration|MessageMapping|ValueMapping|ScriptCollection}DesigntimeArtifact?Id='{id}'&amp;Version='active'
 * (&amp;RuntimeLocationId='{runtimeLocationId}' for another runtime)  answer: the task id (text)</li>
 * <li>DELETE /api/v1/IntegrationRuntimeArtifacts('{id}')  (undeploy)</li>
 * <li>POST /itspaces/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentSetMplLogLevelCommand
 * body {artifactSymbolicName, mplLogLevel: "TRACE", nodeType: "IFLMAP", runtimeLocationId?}</li>
 * </ul>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CpiIntegrationFlowClient {

    /**
     * A path relative to the CPI_WEB API, which IntegrationRestClient combines with that API's
     * base.
     */
    private static final String SET_LOG_LEVEL_COMMAND =
        "/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentSetMplLogLevelCommand";

    private final IntegrationRestClient integrationRestClient;

    public void createIFlow(RequestContext requestContext, CreateIFlowRequest createIFlowRequest) {
        log.debug("#createIFlow: {}", createIFlowRequest);
        // A LinkedHashMap keeps the JSON fields in insertion order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Id", createIFlowRequest.getId());
        body.put("Name", createIFlowRequest.getName());
        // A null description is sent as an empty string rather than as JSON null.
        body.put("Description", StringUtils.defaultString(createIFlowRequest.getDescription()));
        body.put("PackageId", createIFlowRequest.getPackageTechnicalName());
        body.put("ArtifactContent", Base64.getEncoder().encodeToString(createIFlowRequest.getBundledModel()));
        integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.POST, "/IntegrationDesigntimeArtifacts", body);
    }

    /**
     * Uploads the new bundle; unless a draft is asked for, the upload is then saved as the next
     * patch version (1.0.3 becomes 1.0.4).
     *
     * @throws CpiEntityIsLockedException when CPI answers 423 Locked
     */
    public void updateArtifact(RequestContext requestContext, UpdateIFlowRequest updateIFlowRequest) {
        log.debug("#updateArtifact: {}", updateIFlowRequest);
        String artifactPath = artifactPath(updateIFlowRequest.getId());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("Name", updateIFlowRequest.getName());
        body.put("ArtifactContent", Base64.getEncoder().encodeToString(updateIFlowRequest.getBundledModel()));
        try {
            // Non-4xx failures are not caught here and propagate unchanged.
            integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.PUT, artifactPath, body);
        } catch (HttpClientErrorException ex) {
            // Only 423 is turned into CpiEntityIsLockedException; every other client error is
            // rethrown as it is.
            if (ex.getStatusCode().value() == HttpStatus.LOCKED.value()) {
                throw new CpiEntityIsLockedException(ex.getResponseBodyAsString(), updateIFlowRequest.getId());
            }
            throw ex;
        }
        if (!updateIFlowRequest.isUploadDraftVersion()) {
            // The artifact is read back after the upload so that the version saved below is based
            // on what CPI currently reports.
            JsonNode artifact = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_PUBLIC, artifactPath);
            // asText("1.0.0") is used when Version is missing, so the first saved version is then
            // 1.0.1.
            String currentVersion = artifact.path("d").path("Version").asText("1.0.0");
            String nextVersion = incrementPatchVersion(currentVersion);
            integrationRestClient.sendJson(
                requestContext,
                IntegrationApi.CPI_PUBLIC,
                HttpMethod.POST,
                "/IntegrationDesigntimeArtifactSaveAsVersion?Id=" + encodeQueryParam("'" + updateIFlowRequest.getId() + "'")
                    + "&SaveAsVersion=" + encodeQueryParam("'" + nextVersion + "'"),
                null
            );
        }
    }

    /**
     * @param packageExternalId the package of the IFlow; the public API addresses IFlows by Id
     *                          alone, so it is only logged
     */
    public byte[] downloadIFlow(RequestContext requestContext, String packageExternalId, String iflowExternalId) {
        log.debug("#downloadIFlow: packageExternalId={}, iflowExternalId={}", packageExternalId, iflowExternalId);
        return integrationRestClient.getBytes(requestContext, IntegrationApi.CPI_PUBLIC, artifactPath(iflowExternalId) + "/$value");
    }

    /**
     * Starts the deployment of the active version of the artifact, on the runtime location of the
     * context when it has one.
     *
     * @return the id of the build and deploy task, for {@link #checkDeploymentStatus}
     */
    public String deployArtifact(RequestContext requestContext, CpiArtifactType artifactType, String artifactId) {
        // The navigation property loses its trailing "s"; IntegrationDesigntimeArtifacts becomes
        // /DeployIntegrationDesigntimeArtifact.
        String pathAndQuery = "/Deploy" + StringUtils.removeEnd(artifactType.getPackageNavigationProperty(), "s")
            + "?Id=" + encodeQueryParam("'" + artifactId + "'")
            + "&Version=" + encodeQueryParam("'active'");
        // RuntimeLocationId is added only when the context has a non-blank runtime location.
        if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId())) {
            pathAndQuery += "&RuntimeLocationId=" + encodeQueryParam("'" + requestContext.getRuntimeLocationId() + "'");
        }
        log.debug("#deployArtifact: {}", pathAndQuery);
        String taskId = integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.POST, pathAndQuery, null).getBody();
        // Trims spaces, tabs, line breaks and double quotes from both ends, so a JSON-quoted
        // answer such as "abc" followed by a newline becomes abc; a null body stays null.
        return StringUtils.strip(taskId, " \t\r\n\"");
    }

    /**
     * Undeploys the runtime artifact with the given id.
     */
    public void undeployArtifact(RequestContext requestContext, String artifactId) {
        log.debug("#undeployArtifact: {}", artifactId);
        integrationRestClient.sendJson(
            requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.DELETE, "/IntegrationRuntimeArtifacts('" + encodeKey(artifactId) + "')", null
        );
    }

    /**
     * @return the status of the build and deploy task: DEPLOYING, SUCCESS or FAIL
     */
    public String checkDeploymentStatus(RequestContext requestContext, String taskId) {
        JsonNode status = integrationRestClient.getJson(
            requestContext, IntegrationApi.CPI_PUBLIC, "/BuildAndDeployStatus(TaskId='" + encodeKey(taskId) + "')"
        );
        // Returns null when d.Status is missing, instead of an empty string.
        return status.path("d").path("Status").asText(null);
    }

    /**
     * Sets the message processing log level of each deployed IFlow to TRACE, on the runtime
     * location of the context when it has one.
     */
    public void setTraceLogLevelForIFlows(RequestContext requestContext, Collection<IFlowRuntimeData> iFlowRuntimeDataCollection) {
        // Sends one POST per IFlow; an exception from any call stops the loop, and later IFlows
        // keep their log level.
        for (IFlowRuntimeData iFlowRuntimeData : iFlowRuntimeDataCollection) {
            // Null entries and entries without a symbolic name are skipped rather than sent.
            if (iFlowRuntimeData == null || StringUtils.isBlank(iFlowRuntimeData.getSymbolicName())) {
                continue;
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("artifactSymbolicName", iFlowRuntimeData.getSymbolicName());
            body.put("mplLogLevel", "TRACE");
            body.put("nodeType", "IFLMAP");
            if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId())) {
                body.put("runtimeLocationId", requestContext.getRuntimeLocationId());
            }
            log.debug("#setTraceLogLevelForIFlows: {}", body);
            integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_WEB, HttpMethod.POST, SET_LOG_LEVEL_COMMAND, body);
        }
    }

    /**
     * Always addresses the active version; shared with
     * CpiIntegrationFlowExternalConfigurationsClient so both build the same key path.
     */
    static String artifactPath(String artifactId) {
        return "/IntegrationDesigntimeArtifacts(Id='" + encodeKey(artifactId) + "',Version='active')";
    }

    /**
     * "1.0.3" gives "1.0.4"; a version whose last part is not a number gets ".1" appended.
     */
    static String incrementPatchVersion(String version) {
        // With no dot, substringBeforeLast returns the whole string and substringAfterLast returns
        // an empty string, so "7" fails the numeric check and becomes "7.1".
        String prefix = StringUtils.substringBeforeLast(version, ".");
        String last = StringUtils.substringAfterLast(version, ".");
        // "1.0.9" becomes "1.0.10"; "1.0.x" and ".5" (empty prefix) fall through to the ".1"
        // suffix.
        if (StringUtils.isNumeric(last) && StringUtils.isNotEmpty(prefix)) {
            return prefix + "." + (Long.parseLong(last) + 1);
        }
        return version + ".1";
    }
}
