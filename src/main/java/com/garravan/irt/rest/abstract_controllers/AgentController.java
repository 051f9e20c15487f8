/*
 * REST controller whose endpoints delegate to the services and helpers held by
 * AbstractAgentController. Most requests resolve the caller's organization first and pass it on,
 * so lookups, deletion and tests are scoped to it. Configuration testing takes two calls:
 * testConfiguration starts the tests and returns what agentTester reports, and
 * getTestConfigurationResults later reads the results by the group ids the client sends.
 */
package com.garravan.irt.rest.abstract_controllers;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agent.AgentDeletionService;
import com.garravan.irt.service.agent.AgentManagementService;
import com.garravan.irt.service.agent.IdpService;
import com.garravan.irt.service.agent.test.AgentTester;
import com.garravan.irt.service.agent.test.ProConfigurationTester;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Agent endpoints backed by {@link AbstractAgentController}: reading, updating and deleting an
 * agent, testing the connection settings of stored agents and reading the results of the
 * background connection tests (by test run group ids).
 */
@Slf4j
@RestController
@RequestMapping("/api/agents")
public class AgentController extends AbstractAgentController {

    public AgentController(AgentSearchService agentSearchService, AgentManagementService agentManagementService,
                           AgentTester agentTester, UserSearchService userSearchService,
                           AgentDeletionService agentDeletionService, ProConfigurationTester proConfigurationTester,
                           IdpService idpService) {
        // Every dependency goes to the parent, which keeps them as the fields used below.
        super(agentSearchService, agentManagementService, agentTester, userSearchService, agentDeletionService, proConfigurationTester, idpService);
    }

    @GetMapping(value = "/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getAgent(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/agents/{}", agentId);
        // Uses the stubbed-password read, because this agent goes straight into the JSON answer; a
        // null result becomes an ApplicationException below rather than empty data.
        Agent agent = agentSearchService.getByIdWithStubbedPassword(agentId, userSearchService.retrieveOrganizationId());
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return ResponseDto.create().data(agent);
    }

    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto updateAgent(@RequestBody Agent agent) {
        log.debug("PUT /api/agents systemId={}", agent.getSystemId());
        // Validation and saving happen in the parent's doUpdateAgent; the success message uses the
        // system id from the request body, as the client sent it.
        doUpdateAgent(agent);
        return ResponseDto.create().message(String.format("Agent %s is successfully updated", agent.getSystemId()));
    }

    @DeleteMapping(value = "/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto deleteAgent(@PathVariable("agentId") String agentId) {
        log.debug("DELETE /api/agents/{}", agentId);
        // The organization is passed with the id so the deletion is bound to the caller's
        // organization; the message repeats the path id.
        agentDeletionService.deleteAgent(agentId, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message(String.format("Agent %s is successfully deleted", agentId));
    }

    /**
     * Tests the stored settings of the agents of the organization with these ids.
     */
    @PostMapping(value = "/test-configuration", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto testConfiguration(@RequestBody List<String> agentIds) {
        log.debug("POST /api/agents/test-configuration agentIds={}", agentIds);
        String organizationId = userSearchService.retrieveOrganizationId();
        // All lookups finish before testConnectionProperties is called, so if the lookup for any
        // id throws, no agent is tested. toList keeps the order of the ids, and an empty id list
        // passes an empty list on.
        List<Agent> agents = agentIds.stream().map(agentId -> agentSearchService.retrieveAgentIfBelongsToOrganization(agentId, organizationId)).toList();
        return ResponseDto.create().data(agentTester.testConnectionProperties(agents));
    }

    @PostMapping(value = "/test-configuration/results", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTestConfigurationResults(@RequestBody List<String> groupIds) {
        log.debug("POST /api/agents/test-configuration/results groupIds={}", groupIds);
        // Passes the group ids to the parent's doGetTestConfigurationResults as sent; unlike the
        // other methods here, it resolves no organization itself.
        return ResponseDto.create().data(doGetTestConfigurationResults(groupIds));
    }
}
