/*
 * Exposes REST endpoints for managing integration object monitors: listing them by agent,
 * creating, updating and deleting them, and adding modules to a set of them. Each handler logs the
 * request and then delegates to IntegrationObjectMonitorService. It passes the organization id of
 * the current user, taken from UserSearchService, so every service call is scoped to that
 * organization. Results and outcomes go back wrapped in ResponseDto, either as data or as a fixed
 * success message.
 */
package com.garravan.irt.monitoring.rest;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.monitoring.dto.request.CreateIntegrationObjectMonitorRequest;
import com.garravan.irt.monitoring.dto.request.UpdateIntegrationObjectMonitorRequest;
import com.garravan.irt.monitoring.service.IntegrationObjectMonitorService;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RequiredArgsConstructor
@Slf4j
@RestController
@RequestMapping("/api/monitoring/integration-object-monitor")
public class IntegrationObjectMonitorController {

    private final IntegrationObjectMonitorService integrationObjectMonitorService;
    /**
     * Used only to resolve the caller's organization id, which is looked up again in each handler
     * rather than cached.
     */
    private final UserSearchService userSearchService;

    /**
     * The path value here is an agent id, while the DELETE mapping's path value is a monitor id.
     * Both map to "/{...}", but the HTTP methods differ, so the routes do not clash.
     */
    @GetMapping(value = "/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIntegrationObjectMonitors(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/monitoring/integration-object-monitor/{}", agentId);
        // The service gets the agent id and the organization id and returns all monitors matching
        // both.
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorService.getIntegrationObjectMonitors(
            agentId,
            userSearchService.retrieveOrganizationId()
        );
        // canDeleteObject is true only when the current user holds the ROLE_IRTAdmin authority.
        // The monitor list itself is returned the same way for every role.
        return ResponseDto.create()
            .data(integrationObjectMonitors)
            .customProperty("canDeleteObject", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin"));
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createIntegrationObjectMonitor(@RequestBody CreateIntegrationObjectMonitorRequest createIntegrationObjectMonitorRequest) {
        log.debug("POST /api/monitoring/integration-object-monitor. Request body: {}", createIntegrationObjectMonitorRequest);
        // Create and update return no data, only a message. Any exception thrown by the service
        // propagates out of the handler instead of producing that message.
        integrationObjectMonitorService.createIntegrationObjectMonitor(createIntegrationObjectMonitorRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Integration object monitor was successfully created");
    }

    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateIntegrationObjectMonitor(@RequestBody UpdateIntegrationObjectMonitorRequest updateIntegrationObjectMonitorRequest) {
        log.debug("PUT /api/monitoring/integration-object-monitor. Request body: {}", updateIntegrationObjectMonitorRequest);
        integrationObjectMonitorService.updateIntegrationObjectMonitor(updateIntegrationObjectMonitorRequest, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Integration object monitor was successfully updated");
    }

    @DeleteMapping( path = {"/{id}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteIntegrationObjectMonitor(@PathVariable("id") String id) {
        log.debug("DELETE /api/monitoring/integration-object-monitor/{}", id);
        // Deletion is by monitor id within the caller's organization.
        integrationObjectMonitorService.deleteIntegrationObjectMonitor(id, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Integration object monitor was successfully deleted");
    }

    @PostMapping(value = "/add-modules", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addModules(@RequestBody List<String> integrationObjectMonitorIds) {
        log.debug("POST /api/monitoring/integration-object-monitor/add-modules. Request body: {}", integrationObjectMonitorIds);
        // The body is a JSON array of monitor ids passed to the service as received; this handler
        // does no check for an empty or null list. The service returns a request id, which the
        // response carries as its data instead of any per-monitor result.
        String requestId = integrationObjectMonitorService.addModulesAndReturnRequestId(
            integrationObjectMonitorIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(requestId);
    }
}
