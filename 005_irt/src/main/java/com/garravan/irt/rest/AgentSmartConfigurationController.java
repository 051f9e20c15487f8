/*
 * Serves a guided agent setup over REST. Each POST hands its request DTO to the
 * smart-configuration service, together with the caller's organization id resolved from the user
 * search service; agent creation, web API setup and sample landscapes also pass the caller's
 * email. The public API and web API endpoints then run a live connection check through the CPI
 * tester. On success the agent is returned; on failure the REST template service drops its cached
 * clients and CSRF tokens for that agent, and an ApplicationException carries the tester's error
 * message. Every agent put into a response first goes through Agent.replacePasswordByStub.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.smartagentcreation.CreateAgentWithMinimalConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.IflowMessageApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.PublicApiConfigurationRequest;
import com.garravan.irt.common.dto.smartagentcreation.WebApiConfigurationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1;
import com.garravan.irt.service.agent.AgentSmartConfigurationService;
import com.garravan.irt.service.agent.test.CpiConfigurationTester;
import com.garravan.irt.service.resttemplate.RestTemplateService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.rest.publicapi.v1.dto.agent.TestConfigurationResultV1.Status.SUCCESS;
import static java.lang.String.format;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/agent-smart-configuration")
public class AgentSmartConfigurationController {

    private final AgentSmartConfigurationService agentSmartConfigurationService;
    /**
     * Used only by the two endpoints that verify a connection; it fills a Test object supplied by
     * the caller instead of returning a result.
     */
    private final CpiConfigurationTester cpiConfigurationTester;
    /**
     * Touched only when a connection check fails, to discard the cached clients and CSRF tokens
     * kept for that agent.
     */
    private final RestTemplateService restTemplateService;
    private final UserSearchService userSearchService;

    @PostMapping(path = "/create", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createAgent(@RequestBody CreateAgentWithMinimalConfigurationRequest createAgentWithMinimalConfigurationRequest) {
        log.debug("POST /api/agent-smart-configuration/create. Request body: {}", createAgentWithMinimalConfigurationRequest);
        // Organization id and email come from the current user, not from the request body.
        Agent agent = agentSmartConfigurationService.createAgent(
                createAgentWithMinimalConfigurationRequest,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserEmail()
        );
        // Applied to the agent just before it becomes response data, so it must stay after every
        // call that still needs the agent as the service returned it.
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
                .data(agent)
                .message(format("Agent %s is successfully created", agent.getSystemId()));
    }

    @PostMapping(path = "/public-api-configuration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configurePublicApiAccess(
            @RequestBody PublicApiConfigurationRequest publicApiConfigurationRequest
    ) {
        log.debug("POST /api/agent-smart-configuration/public-api-configuration. Request body: {}", publicApiConfigurationRequest);
        // Only the organization id is passed here, while the web API setup also passes the
        // caller's email.
        Agent agent = agentSmartConfigurationService.configurePublicApi(
                publicApiConfigurationRequest,
                userSearchService.retrieveOrganizationId()
        );
        // Starts empty; testPublicApiAccess writes its status and error message into it, so the
        // outcome is read from this object after the call.
        TestConfigurationResultV1.Test testWebApiAccess = new TestConfigurationResultV1.Test();
        cpiConfigurationTester.testPublicApiAccess(testWebApiAccess, agent.getSystemId(), agent);
        // Calling equals on the constant means a null status from the tester lands in the failure
        // branch instead of throwing NullPointerException.
        if (SUCCESS.equals(testWebApiAccess.getStatus())) {
            // Stubbed only on success, after the tester has finished with the agent.
            Agent.replacePasswordByStub(agent);
            return ResponseDto.create()
                    .data(agent)
                    .message("Public API connection is successfully checked");
        } else {
            // drop cached clients and tokens built for the failed configuration
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
            restTemplateService.deleteCsrfTokens(agent);
            // Thrown only after the cleanup, so nothing cached during the failed check outlives
            // the request; the message is the tester's own error text.
            throw new ApplicationException(testWebApiAccess.getErrorMsg());
        }
    }

    @PostMapping(path = "/iflow-messages-api-configuration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configureIflowMessagesApiAccess(
            @RequestBody IflowMessageApiConfigurationRequest iflowMessageApiConfigurationRequest
    ) {
        log.debug("POST /api/agent-smart-configuration/iflow-messages-api-configuration. Request body: {}", iflowMessageApiConfigurationRequest);
        // No connection check follows, unlike the public and web API endpoints, so the reply tells
        // the user it will only be verified when tests run.
        Agent agent = agentSmartConfigurationService.configureIflowMessagesApi(
                iflowMessageApiConfigurationRequest,
                userSearchService.retrieveOrganizationId()
        );
        Agent.replacePasswordByStub(agent);
        return ResponseDto.create()
                .data(agent)
                .message("IFlow Message API is configured. You will be able to check it yourself during running tests.");
    }

    @PostMapping(path = "/web-api-configuration", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto configureWebApiAccess(
            @RequestBody WebApiConfigurationRequest webApiConfigurationRequest
    ) {
        log.debug("POST /api/agent-smart-configuration/web-api-configuration. Request body: {}", webApiConfigurationRequest);
        // Same test-and-cleanup pattern as the public API endpoint, but the service also receives
        // the caller's email and the check goes through testWebApiAccess.
        Agent agent = agentSmartConfigurationService.configureWebApi(
                webApiConfigurationRequest,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserEmail()
        );
        TestConfigurationResultV1.Test testWebApiAccess = new TestConfigurationResultV1.Test();
        cpiConfigurationTester.testWebApiAccess(testWebApiAccess, agent.getSystemId(), agent);
        if (SUCCESS.equals(testWebApiAccess.getStatus())) {
            Agent.replacePasswordByStub(agent);
            return ResponseDto.create()
                    .data(agent)
                    .message("Web API connection is successfully checked");
        } else {
            // drop cached clients and tokens built for the failed configuration
            restTemplateService.deleteRestTemplateWrappersWithAuthInterceptor(agent);
            restTemplateService.deleteCsrfTokens(agent);
            throw new ApplicationException(testWebApiAccess.getErrorMsg());
        }
    }

    @PostMapping(path = "/{agentId}/sample-composite-landscape", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    public ResponseDto createSampleCompositeLandscape(@PathVariable("agentId") String agentId) {
        log.debug("POST /api/agent-smart-configuration/{}/sample-composite-landscape", agentId);
        // The agent id comes from the URL path, while organization and email come from the current
        // user.
        CompositeLandscape compositeLandscape = agentSmartConfigurationService.createSampleCompositeLandscape(
                agentId,
                userSearchService.retrieveOrganizationId(),
                userSearchService.retrieveCurrentUserEmail()
        );
        // Only a message naming the landscape is returned; the created landscape itself is not
        // placed in the response data.
        return ResponseDto.create()
                .message(format("Composite Landscape %s is successfully created", compositeLandscape.getName()));
    }
}
