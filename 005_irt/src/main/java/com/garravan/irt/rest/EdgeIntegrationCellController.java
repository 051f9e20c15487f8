/*
 * Exposes agent runtime lookups as JSON. Each endpoint takes an agent id or an agent body, adds
 * the caller's organization id from the user service, delegates to the edge integration cell
 * service and wraps the result as data in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agents")
@RequiredArgsConstructor
public class EdgeIntegrationCellController {

    private final UserSearchService userSearchService;
    private final EdgeIntegrationCellService edgeIntegrationCellService;

    @GetMapping(value = "/{agentId}/edge-integration-cell-runtimes", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getEdgeIntegrationCellRuntimeLocations(@PathVariable String agentId) {
        log.debug("GET /api/agents/{agentId}/{}/edge-integration-cell-runtimes", agentId);
        // The organization id comes from the session, not the request, and the third argument is
        // passed as false.
        return ResponseDto.create()
            .data(edgeIntegrationCellService.getEdgeIntegrationCellRuntimeLocations(agentId, userSearchService.retrieveOrganizationId(), false));
    }

    @PostMapping(value = "/edge-integration-cell-runtimes/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent(@RequestBody Agent agent) {
        log.debug("POST /api/agents/edge-integration-cell-runtimes  Request body: {}", agent);
        return ResponseDto.create().data(edgeIntegrationCellService.searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent(agent, userSearchService.retrieveOrganizationId(), false));
    }

    @GetMapping(value = "/{agentId}/runtime-profiles", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getRuntimeProfiles(@PathVariable String agentId) {
        log.debug("GET /api/agents/{}/runtime-profiles", agentId);
        // Runtime profiles take only the agent id and the organization id, with no extra flag.
        return ResponseDto.create().data(edgeIntegrationCellService.getRuntimeProfiles(agentId, userSearchService.retrieveOrganizationId()));
    }
}
