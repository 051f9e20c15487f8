/*
 * Prepares and stores agents. `prepareAgent` validates the agent, enforces a unique system id per
 * organization, assigns the id of a new agent, checks the Git integration license and resolves the
 * secrets. `insertAgent` expects an agent that has already gone through `prepareAgent`. `update`
 * runs `prepareAgent` itself. Both `insertAgent` and `update` end by refreshing the cached
 * connections that depend on the agent's settings.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores agents: checks their settings, keeps their secrets encrypted, and refreshes what is
 * derived from them (Event Mesh connection factory, cached client tokens).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentManagementService {

    private final AgentDao agentDao;
    private final AgentSearchService agentSearchService;
    private final LicenseService licenseService;
    private final RestTemplateService restTemplateService;
    private final JmsConnectionFactoryProvider jmsConnectionFactoryProvider;

    /**
     * Makes an agent ready to be stored in the organization: validated, with unique system id and
     * encrypted secrets; a new agent gets its id here.
     */
    public Agent prepareAgent(Agent agent, String organizationId, String currentUserEmail, boolean newAgent) {
        log.debug("#prepareAgent: systemId={}, organizationId={}, by={}, newAgent={}", agent.getSystemId(), organizationId, currentUserEmail, newAgent);
        // The organization is set before validation and the duplicate lookup, so the incoming
        // value is ignored.
        agent.setOrganizationId(organizationId);
        AgentValidator.validateAgent(agent);
        // For example, a new agent `ABC` clashes with any stored `ABC`. An update clashes only if
        // the stored `ABC` has a different id, so an agent keeping its own system id passes.
        Agent agentWithSameSystemId = agentDao.getBySystemIdAndOrganizationId(agent.getSystemId(), organizationId, false);
        if (agentWithSameSystemId != null && (newAgent || !agentWithSameSystemId.getId().equals(agent.getId()))) {
            throw new ApplicationException(String.format("Agent with system id %s already exists", agent.getSystemId()));
        }
        Agent existingAgent = null;
        if (newAgent) {
            // The incoming id of a new agent is overwritten, so clients cannot choose it.
            agent.setId(UUID.randomUUID().toString());
        } else {
            // On update, this checks that the agent belongs to the organization. It also loads the
            // stored secrets that the encryptor compares against.
            existingAgent = agentSearchService.retrieveAgentIfBelongsToOrganization(agent.getId(), organizationId);
        }
        // The license is checked only when Git integration goes from off (or not yet existing) to
        // on. Agents that already have it enabled are not checked again.
        if (agent.getDeserializedAdditionalData().isGitIntegrationEnabled()
            && (existingAgent == null || !existingAgent.getDeserializedAdditionalData().isGitIntegrationEnabled())) {
            // Asks the license service to check room for one more agent with Git integration.
            licenseService.validateNumberOfAgentsWithGitIntegration(1, organizationId, true);
        }
        // Runs last, after every check that can reject the agent, so secrets are encrypted only
        // for agents that will be stored.
        AgentFieldsEncryptor.resolveAllAgentSensitiveData(agent, existingAgent);
        return agent;
    }

    /**
     * Does not validate or encrypt anything itself, so callers must have run `prepareAgent` first.
     */
    @Transactional
    public void insertAgent(Agent agent) {
        agent.serializeAdditionalData();
        agentDao.insert(agent, false);
        // The connection factory is refreshed only after the row is inserted, using the stored
        // settings.
        jmsConnectionFactoryProvider.refreshConnectionFactory(agent);
    }

    @Transactional
    public Agent update(Agent agent, String organizationId, String currentUserName) {
        log.debug("#update: agentId={}, organizationId={}, by={}", agent.getId(), organizationId, currentUserName);
        // Passing `false` makes `prepareAgent` load the stored agent and keep the caller's id.
        Agent preparedAgent = prepareAgent(agent, organizationId, currentUserName, false);
        preparedAgent.serializeAdditionalData();
        agentDao.update(preparedAgent, false);
        // Cached templates, tokens and the connection factory may hold the old credentials. They
        // are dropped or rebuilt after every update.
        restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(preparedAgent);
        restTemplateService.deleteCsrfTokens(preparedAgent);
        jmsConnectionFactoryProvider.refreshConnectionFactory(preparedAgent);
        return preparedAgent;
    }
}
