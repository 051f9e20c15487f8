/*
 * Deletes an agent after first discarding the REST templates, CSRF tokens and JMS connection
 * factory cached for it, all in one transaction.
 */
package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.config.eventmesh.JmsConnectionFactoryProvider;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes an agent of the organization together with its cached connections.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentDeletionService {

    private final AgentDao agentDao;
    private final AgentSearchService agentSearchService;
    private final RestTemplateService restTemplateService;
    private final JmsConnectionFactoryProvider jmsConnectionFactoryProvider;

    /**
     * The cache removals are not database operations, so a rollback of the delete would not
     * restore them.
     */
    @Transactional
    public void deleteAgent(String agentId, String organizationId) {
        // Checks that the agent belongs to the organization before anything is removed, and
        // provides the agent the cache calls need.
        Agent agent = agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId);
        log.info("Deleting agent {} of organization {}", agent.getSystemId(), organizationId);
        // Caches are keyed by the agent object, so they are cleared while the agent can still be
        // loaded, before its row is deleted.
        restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
        restTemplateService.deleteCsrfTokens(agent);
        jmsConnectionFactoryProvider.removeConnectionFactory(agent);
        agentDao.deleteById(agentId, false);
    }
}
