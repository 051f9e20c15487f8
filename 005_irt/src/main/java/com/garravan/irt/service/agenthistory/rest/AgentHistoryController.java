/*
 * Serves a read-only GET endpoint that returns one agent's version history. It first looks up the
 * organization through the user search service, then fetches the history for that agent and
 * organization and wraps it in a response envelope.
 */
package com.garravan.irt.service.agenthistory.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agenthistory.BuildVersionsTrackingService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequiredArgsConstructor
@RestController
@RequestMapping("/api/agent-version-history")
public class AgentHistoryController {

    private final BuildVersionsTrackingService buildVersionsTrackingService;

    private final UserSearchService userSearchService;

    @GetMapping("/agent/{id}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAgentById(@PathVariable("id") String agentId) {
        log.debug("GET /api/agent-version-history/agent/{}", agentId);
        boolean batchMode = false;
        // The organization comes from the user search service, not from the request path, and
        // scopes the history lookup together with the agent id.
        String organizationId = userSearchService.retrieveOrganizationId();
    
        return ResponseDto.create()
                .data(
                        buildVersionsTrackingService.retrieveAgentVersionInfoHistory(agentId, organizationId, batchMode)
                );
    }
}
