/*
 * Lists deployed artifacts through the tenant's web API and fills IntegrationContent from
 * differently named fields. It asks for one runtime location when the context has one. Each
 * element of artifactInformations is mapped field by field: symbolicName becomes the id and
 * semanticState becomes the status.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeQueryParam;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Deployed artifacts through the web API of the tenant, per runtime location.
 * <ul>
 * <li>GET /itspaces/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentsListCommand[?runtimeLocationId={id}]
 * answer {"artifactInformations":[{symbolicName, name, version, type, deployedBy, deployedOn(epoch ms), semanticState}]}</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class IntegrationContentWebApiClient {

    /**
     * A path relative to the CPI_WEB API, combined with that API's base by IntegrationRestClient.
     */
    private static final String LIST_COMMAND = "/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentsListCommand";

    private final IntegrationRestClient integrationRestClient;

    public List<IntegrationContent> getAllIntegrationRuntimeArtifacts(RequestContext requestContext) {
        String path = LIST_COMMAND;
        if (StringUtils.isNotBlank(requestContext.getRuntimeLocationId())) {
            // Unlike the public API calls, the location id is not wrapped in quotes here.
            path += "?runtimeLocationId=" + encodeQueryParam(requestContext.getRuntimeLocationId());
        }
        JsonNode root = integrationRestClient.getJson(requestContext, IntegrationApi.CPI_WEB, path);
        List<IntegrationContent> integrationContents = new ArrayList<>();
        // A missing artifactInformations gives a missing node, which iterates as empty, so the
        // result is then an empty list.
        for (JsonNode artifact : root.path("artifactInformations")) {
            IntegrationContent integrationContent = new IntegrationContent();
            integrationContent.setId(artifact.path("symbolicName").asText(null));
            integrationContent.setName(artifact.path("name").asText(null));
            integrationContent.setVersion(artifact.path("version").asText(null));
            integrationContent.setType(artifact.path("type").asText(null));
            integrationContent.setDeployedBy(artifact.path("deployedBy").asText(null));
            // canConvertToLong is true only for a numeric node in long range, so a missing or text
            // value leaves deployedOn unset.
            if (artifact.path("deployedOn").canConvertToLong()) {
                // The number is read as epoch milliseconds.
                integrationContent.setDeployedOn(new Date(artifact.path("deployedOn").asLong()));
            }
            integrationContent.setStatus(artifact.path("semanticState").asText(null));
            integrationContents.add(integrationContent);
        }
        return integrationContents;
    }
}
