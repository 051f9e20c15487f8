package com.garravan.irt.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Deployed (runtime) artifacts of a CPI tenant or edge cell, optionally with their error
 * information (public API) and log configuration (web API).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiRuntimeArtifactService {

    private static final String DETAIL_COMMAND = "/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentDetailCommand";

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationContentClient integrationContentClient;
    private final IntegrationRestClient integrationRestClient;

    public IntegrationContent getRuntimeArtifact(String agentSystemId,
                                                 TrackedObjectType artifactType,
                                                 String artifactTechnicalName,
                                                 String organizationId,
                                                 boolean withErrorInformation,
                                                 boolean withLogConfiguration) {
        Agent agent = agentDao.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent %s not found", agentSystemId));
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        IntegrationContent integrationContent = findRuntimeArtifact(artifactTechnicalName, requestContext);
        if (integrationContent == null || !typeMatches(artifactType, integrationContent.getType())) {
            throw new ApplicationException(String.format("Artifact %s is not deployed on %s", artifactTechnicalName, agentSystemId));
        }
        enrich(integrationContent, requestContext, withErrorInformation, withLogConfiguration);
        return integrationContent;
    }

    /**
     * @throws ApplicationException when the artifact is not deployed
     */
    public IntegrationContent getRuntimeArtifact(String artifactTechnicalName, RequestContext requestContext) {
        IntegrationContent integrationContent = findRuntimeArtifact(artifactTechnicalName, requestContext);
        if (integrationContent == null) {
            throw new ApplicationException(String.format("IFlow %s is not deployed", artifactTechnicalName));
        }
        return integrationContent;
    }

    /**
     * The deployed artifacts among the given names, each with error information and log
     * configuration; names that are not deployed are left out.
     */
    public List<IntegrationContent> getRuntimeArtifactsWithLogAndErrorInformation(List<String> artifactTechnicalNames, String runtimeLocationId, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        Set<String> names = new HashSet<>(artifactTechnicalNames);
        List<IntegrationContent> result = new ArrayList<>();
        for (IntegrationContent integrationContent : integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContext)) {
            if (names.contains(integrationContent.getId())) {
                enrich(integrationContent, requestContext, true, true);
                result.add(integrationContent);
            }
        }
        return result;
    }

    private IntegrationContent findRuntimeArtifact(String artifactTechnicalName, RequestContext requestContext) {
        return integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContext).stream()
            .filter(integrationContent -> artifactTechnicalName.equals(integrationContent.getId()))
            .findFirst()
            .orElse(null);
    }

    private void enrich(IntegrationContent integrationContent, RequestContext requestContext, boolean withErrorInformation, boolean withLogConfiguration) {
        if (withErrorInformation && "ERROR".equals(integrationContent.getStatus())) {
            IntegrationContent.ErrorInformation errorInformation = new IntegrationContent.ErrorInformation();
            try {
                String path = "/IntegrationRuntimeArtifacts('%s')/ErrorInformation/$value".formatted(IntegrationRestClient.encodeKey(integrationContent.getId()));
                errorInformation.setErrorMessage(extractErrorMessage(integrationRestClient.getString(requestContext, IntegrationApi.CPI_PUBLIC, path)));
            } catch (Exception ex) {
                log.warn("Error information of artifact {} could not be read: {}", integrationContent.getId(), ex.getMessage());
            }
            integrationContent.setErrorInformation(errorInformation);
        }
        if (withLogConfiguration) {
            try {
                String path = DETAIL_COMMAND + "?artifactId=" + IntegrationRestClient.encodeQueryParam(integrationContent.getId());
                if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId())) {
                    path += "&runtimeLocationId=" + IntegrationRestClient.encodeQueryParam(requestContext.getRuntimeLocationId());
                }
                JsonNode logConfigurationNode = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_WEB, path)
                    .path("artifactInformation").path("logConfiguration");
                if (!logConfigurationNode.isMissingNode()) {
                    IntegrationContent.LogConfiguration logConfiguration = new IntegrationContent.LogConfiguration();
                    logConfiguration.setLogLevel(logConfigurationNode.path("logLevel").asText(null));
                    logConfiguration.setTraceActive(logConfigurationNode.path("traceActive").asBoolean(false));
                    logConfiguration.setTraceEnabled(logConfigurationNode.path("traceEnabled").asBoolean(logConfiguration.isTraceActive()));
                    integrationContent.setLogConfiguration(logConfiguration);
                }
            } catch (Exception ex) {
                log.warn("Log configuration of artifact {} could not be read: {}", integrationContent.getId(), ex.getMessage());
            }
        }
    }

    /**
     * The error information is a JSON document whose "parameter" array holds the message texts;
     * any other content is returned as it is.
     */
    private static String extractErrorMessage(String errorInformation) {
        if (StringUtils.isBlank(errorInformation)) {
            return errorInformation;
        }
        try {
            JsonNode root = IntegrationRestClient.readTree(errorInformation);
            List<String> parameters = new ArrayList<>();
            root.path("parameter").forEach(parameter -> parameters.add(parameter.asText()));
            return parameters.isEmpty() ? errorInformation : String.join("\n", parameters);
        } catch (Exception ex) {
            return errorInformation;
        }
    }

    private static boolean typeMatches(TrackedObjectType artifactType, String runtimeType) {
        if (artifactType == null || runtimeType == null) {
            return true;
        }
        String expected = artifactType == TrackedObjectType.CPI_IFLOW ? "INTEGRATION_FLOW" : StringUtils.removeStart(artifactType.name(), "CPI_");
        return expected.equalsIgnoreCase(runtimeType) || "INTEGRATION_FLOW".equals(expected) && "IFLOW".equalsIgnoreCase(runtimeType);
    }
}
