/*
 * Starts a replication run over a JSON POST. Spring Security's @Secured limits the caller to the
 * three listed roles. Landscape access is then validated for the START_REPLICATION operation. The
 * request is stamped with the current user's organization and technical id and passed to
 * ReplicationService with false as the second argument. A fixed confirmation message is returned.
 */
package com.garravan.irt.devops.replication.rest;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.replication.ReplicationService;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/replication")
@Slf4j
@RequiredArgsConstructor
public class ReplicationController {

    private final UserSearchService userSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final ReplicationService replicationService;

    @PostMapping(path = "/start", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto startReplication(@RequestBody ReplicationRequest replicationRequest) {
        log.debug("POST /api/replication/start. Body: {}", replicationRequest);
        // Validation runs before the user lookup and before the request is changed, so a check
        // that fails stops the request before anything reaches the replication service.
        landscapeAccessValidator.validateByLandscapeId(LandscapeAccessValidator.Operation.START_REPLICATION, replicationRequest.getLandscapeId());
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        // These two setters overwrite whatever the client sent for organization and executor, so
        // both values always come from the authenticated user rather than the request body.
        replicationRequest.setOrganizationId(currentUser.getOrganizationId());
        replicationRequest.setExecutedBy(currentUser.getTechnicalId());
        replicationService.processReplication(replicationRequest, false);
        // The message does not depend on what processReplication did; it is returned whenever that
        // call completes without throwing.
        return ResponseDto.create().message("Replication was started");
    }
}
