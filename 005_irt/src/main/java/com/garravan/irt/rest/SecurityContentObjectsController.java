/*
 * Lists an agent's security content objects and starts processes that submit or delete such
 * content; a separate endpoint returns a stored process by its id. Submission and deletion read
 * the current user from UserSearchService and wrap that user's name, technical id and organization
 * id together with the body DTO in a SecurityContentManagementProcessRequest. That request goes to
 * SecurityContentManagementApi, which returns an id string sent back to the client. Both write
 * endpoints require the admin or agent manager role, the same pair used to compute the manage flag
 * in the listing.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.SecurityContentManagementApi;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecureContentDeletionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.process.SecurityContentManagementProcessManager;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.SecurityContentObjectsService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/security-content-objects")
@RequiredArgsConstructor
public class SecurityContentObjectsController {

    private final SecurityContentManagementApi securityContentManagementApi;
    private final SecurityContentManagementProcessManager securityContentManagementProcessManager;
    private final SecurityContentObjectsService securityContentObjectsService;
    private final UserSearchService userSearchService;

    @GetMapping(value = "/agent/{agentId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSecurityContentObjects(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/security-content-objects/agent/{}", agentId);

        List<SecurityContentGarravanObject> securityContentGarravanObjects = securityContentObjectsService.getSecurityContentGarravanObjects(agentId, userSearchService.retrieveOrganizationId());
        boolean canManage = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTAgentManager");
        // The manage flag is computed on every call from the current user's authorities.
        UserPermissions userPermissions = UserPermissions.initForSecurityContentObject(canManage);

        return ResponseDto.create()
            .data(securityContentGarravanObjects)
            .userPermissions(userPermissions);
    }

    /**
     * Submission and deletion build identical process requests and pass false for the same boolean
     * in both. They differ only in the DTO passed last, which carries what is to be done.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto submitSecurityContent(@RequestBody SecurityContentSubmissionRequestDto request) {
        log.debug("POST /api/security-content-objects. Request body: {}", request);
        // The current user is read once, and that one object supplies the name, technical id and
        // organization id placed in the process request.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        String securityContentObjectRequestId = securityContentManagementApi.manageSecurityContentObject(new SecurityContentManagementProcessRequest(
            currentUser.getName(),
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId(),
            false,
            request
        ));

        return ResponseDto.create().data(securityContentObjectRequestId);
    }

    /**
     * Takes a JSON body on a DELETE request and hands the deletion DTO to the same
     * manageSecurityContentObject call that submission uses.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @DeleteMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteSecurityContent(@RequestBody SecureContentDeletionRequestDto request) {
        log.debug("DELETE /api/security-content-objects. Request body: {}", request);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        String securityContentObjectRequestId = securityContentManagementApi.manageSecurityContentObject(new SecurityContentManagementProcessRequest(
            currentUser.getName(),
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId(),
            false,
            request
        ));

        return ResponseDto.create().data(securityContentObjectRequestId);
    }

    /**
     * Returns the process from SecurityContentManagementProcessManager as it is. The lookup uses
     * only the id from the path.
     */
    @GetMapping(path = "/result/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSecurityContentManagementProcess(@PathVariable("processId") String processId) {
        log.debug("GET /api/security-content-objects/result/{}", processId);
        SecurityContentManagementProcess securityContentManagementProcess = securityContentManagementProcessManager.getSecurityContentManagementProcess(processId);
        return ResponseDto.create().data(securityContentManagementProcess);
    }
}
