/*
 * Exposes iFlow and agent capabilities as JSON POST endpoints under /api/v1/mcp. Each handler
 * requires the mcp:read authority and lets Bean Validation check the request body. It then fetches
 * an organization ID from UserSearchService and passes the request fields, plus that ID, to one of
 * four capability services. The organization ID is never taken from the body. The service result
 * is returned unchanged as the 200 response.
 */
package com.garravan.irt.ai.infrastructure.rest.publicapi.v1;

import com.garravan.irt.ai.application.agent.AgentCapabilityService;
import com.garravan.irt.ai.application.iflow.IflowDependencyCapabilityService;
import com.garravan.irt.ai.application.iflow.IflowSearchCapabilityService;
import com.garravan.irt.ai.application.iflow.IflowVersionCapabilityService;
import com.garravan.irt.ai.domain.iflow.IflowDependencyGraph;
import com.garravan.irt.ai.domain.iflow.IflowDiffResult;
import com.garravan.irt.ai.domain.iflow.IflowSearchQuery;
import com.garravan.irt.ai.domain.iflow.IflowSearchResponse;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.ai.infrastructure.rest.dto.CompareIflowVersionsRequestV1;
import com.garravan.irt.ai.infrastructure.rest.dto.GetIflowDependenciesRequestV1;
import com.garravan.irt.ai.infrastructure.rest.dto.ListAgentsRequestV1;
import com.garravan.irt.ai.infrastructure.rest.dto.ListIflowVersionsRequestV1;
import com.garravan.irt.ai.infrastructure.rest.dto.SearchIflowsRequestV1;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.UserSearchService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/v1/mcp")
@RequiredArgsConstructor
public class McpCapabilitiesControllerV1 {

    /**
     * Injected through the Lombok-generated constructor. Each endpoint delegates to exactly one of
     * the four capability services.
     */
    private final IflowSearchCapabilityService searchService;
    private final IflowDependencyCapabilityService dependencyService;
    private final IflowVersionCapabilityService versionService;
    private final AgentCapabilityService agentService;
    /**
     * Supplies the organization ID for every service call. It is asked once per request rather
     * than cached in the controller.
     */
    private final UserSearchService userSearchService;

    @Operation(summary = "Search SAP CPI iFlows")
    @ApiResponse(responseCode = "200", description = "Search results")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/search-iflows", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IflowSearchResponse searchIflows(@Valid @RequestBody SearchIflowsRequestV1 request) {
        log.debug("#searchIflows: request={}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Arguments follow the IflowSearchQuery constructor order, not the DTO field order.
        // Several are same-typed Lists or Strings, so a swapped pair would still compile. The
        // includeDescription check avoids unboxing null: null gives false, TRUE gives true.
        IflowSearchQuery query = new IflowSearchQuery(
            request.getTrackedObjectIds(),
            request.getNames(),
            request.getPackageNames(),
            request.getFromLastChangeDate(),
            request.getSemanticQuery(),
            request.getAgentSystemName(),
            request.getAgentId(),
            request.getIncludeDescription() != null && request.getIncludeDescription()
        );
        return searchService.search(query, organizationId);
    }

    /**
     * Both the ID and name lists are passed on unchanged, including nulls and duplicates. How they
     * are combined or resolved is left to the dependency service.
     */
    @Operation(summary = "Get iFlow dependency graphs")
    @ApiResponse(responseCode = "200", description = "Dependency graphs for the requested iFlows")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/iflow-dependencies", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<IflowDependencyGraph> getIflowDependencies(@Valid @RequestBody GetIflowDependenciesRequestV1 request) {
        log.debug("#getIflowDependencies: request={}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The final argument is a constant false here, as in both version-service calls below.
        return dependencyService.getDependencies(
            request.getIflowIds(),
            request.getIflowNames(),
            request.getAgentSystemName(),
            request.getAgentId(),
            organizationId,
            false
        );
    }

    /**
     * The DTO requires none of iflowId, iflowName or agentSystemName, so any of them may reach the
     * service as null.
     */
    @Operation(summary = "List available versions of an iFlow")
    @ApiResponse(responseCode = "200", description = "Version list for the iFlow")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/list-iflow-versions", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IflowVersionListResult listIflowVersions(@Valid @RequestBody ListIflowVersionsRequestV1 request) {
        log.debug("#listIflowVersions: request={}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        return versionService.listVersions(
            request.getIflowId(),
            request.getIflowName(),
            request.getAgentSystemName(),
            organizationId,
            false
        );
    }

    /**
     * Validation guarantees both version IDs are non-blank by the time this method runs. Source
     * and target are passed in that order.
     */
    @Operation(summary = "Compare two iFlow versions")
    @ApiResponse(responseCode = "200", description = "Diff between two versions")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/compare-iflow-versions", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IflowDiffResult compareIflowVersions(@Valid @RequestBody CompareIflowVersionsRequestV1 request) {
        log.debug("#compareIflowVersions: request={}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        return versionService.compareVersions(
            request.getSourceVersionId(),
            request.getTargetVersionId(),
            organizationId,
            false
        );
    }

    /**
     * Either filter list may be null or empty. Both go to the agent service unchanged, together
     * with the organization ID.
     */
    @Operation(summary = "List SAP CPI system agents")
    @ApiResponse(responseCode = "200", description = "List of agents")
    @PreAuthorize("hasAuthority('mcp:read')")
    @PostMapping(value = "/list-agents", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<Agent> listAgents(@Valid @RequestBody ListAgentsRequestV1 request) {
        log.debug("#listAgents: request={}", request);
        String organizationId = userSearchService.retrieveOrganizationId();
        return agentService.listAgents(request.getAgentIds(), request.getAgentSystemNames(), organizationId);
    }
}
