/*
 * Makes the shared integration REST client forget cached authentication data for an agent. Each
 * method builds a request context from the agent alone, without a runtime location, and passes it
 * to one eviction call, either for access tokens or for CSRF tokens.
 */
package com.garravan.irt.service.resttemplate;

import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Drops what the HTTP clients cache for an agent (OAuth access tokens, CSRF tokens and sessions),
 * so the next call to the agent's system authenticates again with its current settings.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RestTemplateService {

    private final IntegrationRestClient integrationRestClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * Despite its name, this method only evicts the cached access token for the agent's request
     * context.
     */
    public void deleteRestTemplateWrappersWithAuthInterceptor(Agent agent) {
        log.debug("#deleteRestTemplateWrappersWithAuthInterceptor: agent={}", agent.getSystemId());
        integrationRestClient.evictAccessToken(createRequestContext(agent));
    }

    public void deleteCsrfTokens(Agent agent) {
        log.debug("#deleteCsrfTokens: agent={}", agent.getSystemId());
        integrationRestClient.evictCsrfTokens(createRequestContext(agent));
    }

    /**
     * Uses the agent-only overload, so the eviction targets the agent's default context.
     */
    private RequestContext createRequestContext(Agent agent) {
        return requestContextCreationService.createRequestContext(agent);
    }
}
