/*
 * Supplies an iFlow's externalized parameters as CpiExternalConfiguration lists from two sources.
 * The DB path loads the tracked object's payload blob through BlobStoreEntryDao and parses it line
 * by line, leaving the data type null because the text does not carry one. The agent path asks the
 * tenant through the CPI client on every call. retrieveSapProfileId builds on the agent path and
 * filters locally.
 */
package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Externalized parameters of a CPI iFlow, either from its stored configuration object (payload of
 * "name=value" lines, one per parameter, as the synchronization writes it) or from the tenant.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IFlowConfigurationRetriever implements IFlowConfigurationRetrieverFacade {

    /**
     * Parameter holding the runtime profile an iFlow is deployed to ("edge-&lt;runtime location id&gt;").
     */
    public static final String SAP_RUNTIME_PROFILE_PARAMETER_KEY = "SAP-RuntimeProfile";

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * An object without payload (or a null object) has no parameters.
     */
    @Override
    public List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject trackedObject, boolean batchMode) {
        log.debug("#getIFlowExternalConfigurationsFromDB: trackedObject={}", trackedObject);
        List<CpiExternalConfiguration> configurations = new ArrayList<>();
        if (trackedObject == null || trackedObject.getPayloadId() == null) {
            return configurations;
        }
        // The blob is looked up within the tracked object's organization; a missing entry or
        // payload also yields an empty list.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), batchMode);
        if (payloadEntry == null || payloadEntry.getDecompressedPayload() == null) {
            return configurations;
        }
        // The payload bytes are decoded as UTF-8.
        String payload = new String(payloadEntry.getDecompressedPayload(), StandardCharsets.UTF_8);
        // \R matches any line break, so payloads with \n, \r\n or \r endings parse the same.
        for (String line : payload.split("\\R")) {
            // Blank lines and lines without '=' are skipped instead of failing the parse.
            if (StringUtils.isBlank(line) || !line.contains("=")) {
                continue;
            }
            configurations.add(new CpiExternalConfiguration(StringUtils.substringBefore(line, "="), StringUtils.substringAfter(line, "="), null));
        }
        return configurations;
    }

    @Override
    public List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromAgent(String iFlowId, RequestContext requestContext) {
        log.debug("#getIFlowExternalConfigurationsFromAgent: iFlowId={}", iFlowId);
        // Every call is a request to the tenant; results are not cached.
        return cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, iFlowId);
    }

    /**
     * The runtime profile parameter of the iFlow on the tenant, or null when it has none.
     */
    @Override
    public CpiExternalConfiguration retrieveSapProfileId(String iFlowId, RequestContext requestContext) {
        // Keys are compared ignoring case, and the first match in tenant order wins.
        return getIFlowExternalConfigurationsFromAgent(iFlowId, requestContext).stream()
            .filter(configuration -> SAP_RUNTIME_PROFILE_PARAMETER_KEY.equalsIgnoreCase(configuration.parameterKey()))
            .findFirst()
            .orElse(null);
    }
}
