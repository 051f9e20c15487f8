/*
 * Turns a stored Agent into a RequestContext in three variants: plain tenant access, access to a
 * named runtime location, and message sending through given edge cell settings with a CSRF flag.
 * All variants start from the same tenant fields and decrypted secrets. They differ only in how
 * the runtime URL and the runtime location id are chosen. A new cipher is created for each call,
 * and empty secrets skip decryption.
 */
package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Builds the connection context the Cloud Integration clients need to call an agent's tenant:
 * the tenant URL, the basic-auth user of the web API, the OAuth client of the public API and the
 * runtime (Cloud Integration runtime or an edge integration cell). Stored secrets are decrypted
 * here, so the context holds them in plain text and must not be persisted or logged.
 */
@Slf4j
@Service
public class RequestContextCreationService {

    /**
     * Runtime location id of the Cloud Integration runtime itself (not an edge cell).
     */
    private static final String CLOUD_INTEGRATION_RUNTIME_LOCATION_ID = "iflmap";

    /**
     * With no runtime location, the runtime URL falls back to the message processing host, or
     * stays unset when the agent has none.
     */
    public RequestContext createRequestContext(Agent agent) {
        return createRequestContext(agent, null);
    }

    /**
     * With a runtime location id of an edge integration cell, calls that go to the runtime use
     * the cell's istio URL; without one (or with "iflmap") they use the tenant's message
     * processing host.
     */
    public RequestContext createRequestContext(Agent agent, String runtimeLocationId) {
        // Fails with an explicit message instead of a NullPointerException at the first access to
        // the agent.
        if (agent == null) {
            throw new ApplicationException("Agent must be defined to connect to the system");
        }
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        GarravanCipher garravanCipher = GarravanCipher.create();

        RequestContext requestContext = new RequestContext();
        requestContext.setAgentId(agent.getId());
        requestContext.setSystemId(agent.getSystemId());
        requestContext.setUrl(agent.getUrl());
        requestContext.setUsername(agent.getUsername());
        requestContext.setPassword(decryptIfPresent(garravanCipher, agent.getPassword()));

        requestContext.setAuthenticationType(additionalData.getAuthenticationType());
        requestContext.setPublicApiUrl(additionalData.getPublicApiUrl());
        requestContext.setOauthUrl(additionalData.getOauthUrl());
        requestContext.setClientId(additionalData.getPublicApiClientId());
        requestContext.setClientSecret(decryptIfPresent(garravanCipher, additionalData.getPublicApiClientSecret()));

        // Example: a blank id or "iflmap" takes the tenant path and uses the message processing
        // host. Any other id must match edge cell settings that have an istio URL; otherwise the
        // call fails instead of falling back to the tenant.
        if (StringUtils.isNotBlank(runtimeLocationId) && !CLOUD_INTEGRATION_RUNTIME_LOCATION_ID.equals(runtimeLocationId)) {
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agent.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId);
            if (edgeIntegrationCellSettings == null || StringUtils.isBlank(edgeIntegrationCellSettings.getIstioUrl())) {
                throw new ApplicationException(String.format(
                    "Edge integration cell runtime %s is not configured for agent %s", runtimeLocationId, agent.getSystemId()
                ));
            }
            // The runtime location id is set only on the edge cell path; on the tenant path it
            // stays unset.
            requestContext.setRuntimeLocationId(runtimeLocationId);
            requestContext.setRuntimeUrl(edgeIntegrationCellSettings.getIstioUrl());
        } else if (StringUtils.isNotBlank(additionalData.getMessageProcessingHost())) {
            // Combines the agent's protocol and port with the processing host; a blank host leaves
            // the runtime URL unset.
            requestContext.setRuntimeUrl(Agent.buildUrl(agent.getProtocol(), additionalData.getMessageProcessingHost(), agent.getPort()));
        }
        return requestContext;
    }

    /**
     * Context for sending messages to a runtime: with the settings of an edge integration cell the
     * runtime calls go to the cell's istio URL, otherwise to the tenant's message processing
     * host. csrfProtected tells whether the receiving sender endpoint expects a CSRF token.
     */
    public RequestContext createRequestContext(
        Agent agent,
        Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings,
        String runtimeLocationId,
        boolean csrfProtected
    ) {
        // Starts from the tenant-only context, so without cell settings the runtime URL stays the
        // message processing host; with settings it is replaced below.
        RequestContext requestContext = createRequestContext(agent);
        if (edgeIntegrationCellSettings != null) {
            // Settings without an istio URL fail here rather than silently leaving the tenant's
            // runtime URL in place.
            if (StringUtils.isBlank(edgeIntegrationCellSettings.getIstioUrl())) {
                throw new ApplicationException(String.format(
                    "Edge integration cell runtime %s is not configured for agent %s", runtimeLocationId, agent.getSystemId()
                ));
            }
            // An explicit runtime location id wins; a blank one falls back to the id stored in the
            // cell settings.
            requestContext.setRuntimeLocationId(StringUtils.defaultIfBlank(runtimeLocationId, edgeIntegrationCellSettings.getRuntimeLocationId()));
            requestContext.setRuntimeUrl(edgeIntegrationCellSettings.getIstioUrl());
        }
        // Set on every path, including the tenant path without cell settings.
        requestContext.setCsrfProtected(csrfProtected);
        return requestContext;
    }

    /**
     * Null and empty values are returned unchanged, so an agent without a password or client
     * secret still gets a context. Blank but non-empty values still go to the cipher, because the
     * check is isEmpty, not isBlank.
     */
    private static String decryptIfPresent(GarravanCipher garravanCipher, String encryptedValue) {
        return StringUtils.isEmpty(encryptedValue) ? encryptedValue : garravanCipher.decrypt(encryptedValue);
    }

}
