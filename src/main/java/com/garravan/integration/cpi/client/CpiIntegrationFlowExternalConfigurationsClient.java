/*
 * Reads and writes the externalized parameters of an IFlow through the public API, using the same
 * active-version path that CpiIntegrationFlowClient builds. The upload sends one PUT per
 * parameter. Instead of stopping at the first failure, it collects per-parameter errors into an
 * upload result.
 */
package com.garravan.integration.cpi.client;

import static com.garravan.integration.common.client.IntegrationRestClient.encodeKey;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfigurationUploadResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Externalized parameters of an IFlow.
 * <ul>
 * <li>GET /api/v1/IntegrationDesigntimeArtifacts(Id='{id}',Version='active')/Configurations</li>
 * <li>PUT /api/v1/IntegrationDesigntimeArtifacts(Id='{id}',Version='active')/$links/Configurations('{key}')
 * body {ParameterKey, ParameterValue, DataType}</li>
 * </ul>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CpiIntegrationFlowExternalConfigurationsClient {

    private final IntegrationRestClient integrationRestClient;

    public List<CpiExternalConfiguration> getCpiExternalConfigurations(RequestContext requestContext, String iflowTechnicalName) {
        // readList turns the answer into a list of CpiExternalConfiguration entries.
        return IntegrationRestClient.readList(
            integrationRestClient.getJson(
                requestContext, IntegrationApi.CPI_PUBLIC, CpiIntegrationFlowClient.artifactPath(iflowTechnicalName) + "/Configurations"
            ),
            CpiExternalConfiguration.class
        );
    }

    /**
     * Uploads each parameter on its own; a failed parameter is recorded with its error and the
     * others are still uploaded.
     */
    public CpiExternalConfigurationUploadResult uploadCpiExternalConfiguration(
        RequestContext requestContext,
        String iflowTechnicalName,
        List<CpiExternalConfiguration> cpiExternalConfigurations
    ) {
        // A LinkedHashMap keeps failed parameters in the order they were sent.
        Map<CpiExternalConfiguration, String> errors = new LinkedHashMap<>();
        for (CpiExternalConfiguration configuration : cpiExternalConfigurations) {
            String path = CpiIntegrationFlowClient.artifactPath(iflowTechnicalName)
                + "/$links/Configurations('" + encodeKey(configuration.parameterKey()) + "')";
            try {
                // The configuration object itself is the request body.
                integrationRestClient.sendJson(requestContext, IntegrationApi.CPI_PUBLIC, HttpMethod.PUT, path, configuration);
            } catch (HttpStatusCodeException ex) {
                log.warn("Couldn't upload parameter {} of {}: {}", configuration.parameterKey(), iflowTechnicalName, ex.getMessage());
                errors.put(configuration, ex.getStatusCode() + " " + ex.getResponseBodyAsString());
            } catch (RuntimeException ex) {
                log.warn("Couldn't upload parameter {} of {}", configuration.parameterKey(), iflowTechnicalName, ex);
                errors.put(configuration, ExceptionUtils.getMessage(ex));
            }
        }
        // An empty error map means every parameter was uploaded.
        return new CpiExternalConfigurationUploadResult(errors);
    }
}
