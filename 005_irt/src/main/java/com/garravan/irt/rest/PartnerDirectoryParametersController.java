/*
 * Exposes partner directory parameters for reading per agent and for writing, either singly or in
 * a batch. Every call passes the current user's organization and a batchMode of false to
 * PartnerDirectoryParametersService. The write endpoints are limited by @Secured to the IRTAdmin,
 * IRTConfigurator and IRTDevOpsConfigurator roles. The read endpoint carries no such annotation,
 * but it checks the same three roles and returns the outcome as userPermissions beside the data.
 * Create, update and batch submit also pass the current user's technical id.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.PartnerDirectoryParametersService;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterBatchRequest;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(value = "/api/ctt")
@RequiredArgsConstructor
public class PartnerDirectoryParametersController {

    private final PartnerDirectoryParametersService partnerDirectoryParametersService;
    private final UserSearchService userSearchService;

    @GetMapping(value = "/agent/{agentId}/partner-directory-parameters")
    public ResponseDto getPartnerDirectoryParameters(
        @PathVariable("agentId") String agentId,
        @RequestParam(value = "fetchSapTpmPid", required = false) boolean fetchSapTpmPid
    ) {
        log.debug("GET /api/ctt/agent/{}/partner-directory-parameters", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Each endpoint in this controller passes false for batchMode.
        boolean batchMode = false;
        // True if the user holds any one of the three roles that the write endpoints require
        // through @Secured.
        boolean adminOrIrtConfiguratorOrIrtDevOpsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");
        // The permission flag goes out with the data rather than blocking the read, so users
        // without those roles still get the parameters.
        UserPermissions userPermissions = UserPermissions.initForPartnerDirectory(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        return ResponseDto.create().data(
            partnerDirectoryParametersService.retrievePartnerDirectoryParameters(fetchSapTpmPid, agentId, organizationId, batchMode)
        ).userPermissions(userPermissions);
    }

    /**
     * Neither update nor create has an agent path segment; they pass only the request body, the
     * user's technical id, the organization and batchMode to the service.
     */
    @PutMapping(value = "/partner-directory-parameters")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public void updatePartnerDirectoryParameter(@RequestBody PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        log.debug("PUT /api/ctt/partner-directory-parameters, Request body: {}", partnerDirectoryParameterRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        partnerDirectoryParametersService.updatePartnerDirectoryParameter(partnerDirectoryParameterRequest, userSearchService.retrieveCurrentUserTechnicalId(), organizationId,
            batchMode);
    }

    /**
     * Its path has no agent segment, so it does not clash with the batch POST below; both share
     * the HTTP method but differ in path.
     */
    @PostMapping(value = "/partner-directory-parameters")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public void createPartnerDirectoryParameter(@RequestBody PartnerDirectoryParameterRequest partnerDirectoryParameterRequest) {
        log.debug("POST /api/ctt/partner-directory-parameters, Request body: {}", partnerDirectoryParameterRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        partnerDirectoryParametersService.createPartnerDirectoryParameter(partnerDirectoryParameterRequest, userSearchService.retrieveCurrentUserTechnicalId(), organizationId, batchMode);
    }

    /**
     * The keys to remove arrive as a JSON body on a DELETE request; the agent comes from the path
     * and the organization from the current user.
     */
    @DeleteMapping(value = "/agent/{agentId}/partner-directory-parameters")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public void deletePartnerDirectoryParameters(
        @PathVariable("agentId") String agentId,
        @RequestBody List<PartnerDirectoryParameterKey> partnerDirectoryParameterKeys
    ) {
        log.debug("DELETE /api/ctt/agent/{}/partner-directory-parameters, Request body: {}", agentId, partnerDirectoryParameterKeys);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        partnerDirectoryParametersService.deletePartnerDirectoryParameters(partnerDirectoryParameterKeys, agentId, organizationId, batchMode);
    }

    /**
     * This is the batch submit: the whole PartnerDirectoryParameterBatchRequest goes to the
     * service along with agent, organization and user id. Like the other write methods it returns
     * void, so success is an empty 200 response.
     */
    @PostMapping(value = "/agent/{agentId}/partner-directory-parameters")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public void submitPartnerDirectoryParameters(
        @PathVariable("agentId") String agentId,
        @RequestBody PartnerDirectoryParameterBatchRequest partnerDirectoryParameterBatchRequest
    ) {
        log.debug("POST /api/ctt/agent/{}/partner-directory-parameters, Request body: {}", agentId, partnerDirectoryParameterBatchRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean batchMode = false;
        partnerDirectoryParametersService.submitPartnerDirectoryParameters(
            partnerDirectoryParameterBatchRequest,
            userSearchService.retrieveCurrentUserTechnicalId(),
            agentId,
            organizationId,
            batchMode
        );
    }

}
