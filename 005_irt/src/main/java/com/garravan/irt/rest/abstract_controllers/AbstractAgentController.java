/*
 * Shared base for agent controllers. It holds the agent services, injected through a generated
 * all-arguments constructor, and offers two helpers that subclasses call. One sends an agent
 * update tagged with the caller's organization and user name. The other runs the JMS
 * receiving-message configuration test for a list of group ids.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.agent.AgentDeletionService;
import com.garravan.irt.service.agent.AgentManagementService;
import com.garravan.irt.service.agent.IdpService;
import com.garravan.irt.service.agent.test.AgentTester;
import com.garravan.irt.service.agent.test.ProConfigurationTester;

import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public abstract class AbstractAgentController {

    protected final AgentSearchService agentSearchService;

    protected final AgentManagementService agentManagementService;

    protected final AgentTester agentTester;

    protected final UserSearchService userSearchService;

    protected final AgentDeletionService agentDeletionService;

    protected final ProConfigurationTester proConfigurationTester;

    protected final IdpService idpService;

    protected void doUpdateAgent(Agent agent) {
        // The organization id and user name come from the current caller, not from the agent, and
        // are passed alongside it to the update.
        agentManagementService.update(agent, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
    }

    protected List<TestConfigurationResultV1.Test> doGetTestConfigurationResults(List<String> groupIds) {
        // Delegates entirely to the configuration tester; the group ids are forwarded unchanged
        // and the tester's result list is returned as is.
        return proConfigurationTester.getJmsReceivingMessageTestConfigurationResult(groupIds);
    }
}
