/*
 * REST endpoints under /api/release that list, read, create, update, delete and complete releases,
 * and move tickets in and out of them. Each handler logs the call, reads the caller's organization
 * id from UserSearchService and hands the work to ReleaseService, adding the user name or email
 * where the service takes one. Write endpoints are limited by @Secured roles. They first pass the
 * affected releases, tickets or landscapes to LandscapeAccessValidator with the matching
 * Operation, and only then call the service. The two read endpoints carry no role annotation;
 * instead they report the caller's role-based permissions in the response.
 */
package com.garravan.irt.devops.release.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.release.ReleaseService;
import com.garravan.irt.devops.release.dto.request.CreateReleaseRequest;
import com.garravan.irt.devops.release.dto.request.CreateTicketsFromScenariosForReleaseRequest;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.ATTACH_TICKETS_TO_RELEASE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.COMPLETE_RELEASE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.CREATE_RELEASE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.CREATE_TICKETS_FOR_RELEASE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.DELETE_RELEASE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.DETACH_TICKETS_FROM_RELEASE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.UPDATE_RELEASE;

@Slf4j
@RestController
@RequestMapping(path = "/api/release")
@AllArgsConstructor
public class ReleaseController {

    /**
     * Receives all reads and changes. Every call here also gets the caller's organization id.
     */
    private final ReleaseService releaseService;
    /**
     * Called before each write, with one of the statically imported Operation values naming the
     * action. The same operation may be checked against releases, tickets and landscapes in one
     * request.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;
    /**
     * Supplies the organization id, user name and email of the current user. These are read again
     * inside each handler, not cached in the controller.
     */
    private final UserSearchService userSearchService;

    /**
     * An absent fetchOnlyAllowedForCurrentUser binds to false, since Spring maps a missing
     * optional primitive boolean to false. The flag and the organization id go straight to the
     * service. The two custom properties are computed from roles alone: adminOrDevOpsOperator is
     * true for admin, operator or manager, and adminOrDevOpsConfigurator for admin or
     * configurator.
     */
    @GetMapping(produces = "application/json")
    public ResponseDto getMigrationReleases(@RequestParam(value = "fetchOnlyAllowedForCurrentUser", required = false) boolean fetchOnlyAllowedForCurrentUser) {
        log.debug("GET /api/release?fetchOnlyAllowedForCurrentUser={}", fetchOnlyAllowedForCurrentUser);
        List<Release> releases = releaseService.getAllMigrationReleases(fetchOnlyAllowedForCurrentUser, userSearchService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(releases)
            .customProperty("adminOrDevOpsOperator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    @GetMapping(path = "/{id}", produces = "application/json")
    public ResponseDto getReleaseById(@PathVariable("id") String id) {
        log.debug("GET /api/release/{}", id);
        Release release = releaseService.getFullyInitializedReleaseById(id, userSearchService.retrieveOrganizationId());
        // These are the same two role sets as in the list endpoint, spelled out again here.
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        boolean adminOrDevopsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");
        // The id comes from the loaded release rather than the path variable. This per-release
        // check is the third flag packed into the response's UserPermissions.
        boolean userCanWorkWithRelease = landscapeAccessValidator.checkIfUserCanWorkWithRelease(release.getId());
        UserPermissions userPermissions = UserPermissions.initForRelease(adminOrDevopsOperatorOrDevopsManager, adminOrDevopsConfigurator, userCanWorkWithRelease);
        return ResponseDto.create().data(release).userPermissions(userPermissions);
    }

    /**
     * Open to admin, operator and manager. The landscape check uses the default main landscape of
     * the release inside the body. It runs ahead of the create call, and the creator's user name
     * is passed along with the organization id.
     */
    @PostMapping(consumes = "application/json", produces = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager"
    })
    public ResponseDto createRelease(@RequestBody CreateReleaseRequest createReleaseRequest) {
        log.debug("POST /api/release. Body: {}", createReleaseRequest);

        landscapeAccessValidator.validateByLandscapeId(CREATE_RELEASE, createReleaseRequest.getRelease().getDefaultMainLandscapeId());

        Release createdRelease = releaseService.createMigrationRelease(
            createReleaseRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto
            .create()
            .message("Release was successfully created")
            .data(createdRelease);
    }

    /**
     * Narrower than the other writes: only admin and manager may delete, not operator. The whole
     * id list is validated in one call before the service deletes it. The service gets only the
     * ids and the organization id, no user name.
     */
    @DeleteMapping(consumes = "application/json", produces = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsManager"
    })
    public ResponseDto deleteReleases(@RequestBody List<String> migrationReleaseIds) {
        log.debug("DELETE /api/release. Body: {}", migrationReleaseIds);
        landscapeAccessValidator.validateByReleaseIds(DELETE_RELEASE, migrationReleaseIds);

        releaseService.deleteMigrationReleases(
            migrationReleaseIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
            .create()
            .message("Releases were successfully deleted");
    }

    /**
     * The path /api/release/release completes the listed releases. All ids are checked under
     * COMPLETE_RELEASE in one call, and the current user name goes to the service with them.
     */
    @PostMapping(path = "/release", consumes = "application/json", produces = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager"
    })
    public ResponseDto releaseOperation(@RequestBody List<String> migrationReleaseIds) {
        log.debug("POST /api/release/release. Request body: {}", migrationReleaseIds);

        landscapeAccessValidator.validateByReleaseIds(COMPLETE_RELEASE, migrationReleaseIds);

        releaseService.performReleaseOperation(
            migrationReleaseIds,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto
            .create()
            .message("Release(s) was/were successfully released");
    }

    /**
     * Admin, operator and manager may attach. The release id comes from the path and the ticket
     * ids from the body.
     */
    @PostMapping(path = "/{id}/attach-tickets", consumes = "application/json", produces = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager"
    })
    public ResponseDto attachTickets(@PathVariable("id") String releaseId,
                                     @RequestBody List<String> ticketIdsToAttach) {
        log.debug("POST /api/release/{}/attach-tickets. Request body: {}", releaseId, ticketIdsToAttach);

        // Access is checked per ticket being attached. The release from the path is checked as
        // well before it is handed to the service.
        landscapeAccessValidator.validateByReleaseIds(ATTACH_TICKETS_TO_RELEASE, Collections.singletonList(releaseId));
        landscapeAccessValidator.validateByTicketIds(ATTACH_TICKETS_TO_RELEASE, ticketIdsToAttach);

        // Unlike detaching, no user name is passed. The service gets only the release id, the
        // ticket ids and the organization id.
        releaseService.attachTickets(
            releaseId,
            ticketIdsToAttach,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto
            .create()
            .message("Chosen tickets were attached to selected release");
    }

    /**
     * Same roles and the same pair of checks as attaching, under the DETACH_TICKETS_FROM_RELEASE
     * operation.
     */
    @PostMapping(path = "/{id}/detach-tickets", consumes = "application/json", produces = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager"
    })
    public ResponseDto detachTickets(@PathVariable("id") String releaseId,
                                     @RequestBody List<String> ticketIdsToDetach) {
        log.debug("POST /api/release/{}/detach-tickets. Request body: {}", releaseId, ticketIdsToDetach);

        // As with attaching, the release and the tickets are checked, and the current user name goes to the
        // service for the detach.
        landscapeAccessValidator.validateByReleaseIds(DETACH_TICKETS_FROM_RELEASE, Collections.singletonList(releaseId));
        landscapeAccessValidator.validateByTicketIds(DETACH_TICKETS_FROM_RELEASE, ticketIdsToDetach);

        releaseService.detachTickets(
            releaseId,
            ticketIdsToDetach,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );
        return ResponseDto
            .create()
            .message("Chosen tickets were detached from selected release");
    }

    /**
     * Same roles as the other ticket endpoints. The release id comes from the path and everything
     * else from the request object.
     */
    @PostMapping(path = "/{id}/create-tickets-from-scenarios", consumes = "application/json", produces = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager"
    })
    public ResponseDto createTicketsFromScenarios(@PathVariable("id") String releaseId,
                                                  @RequestBody CreateTicketsFromScenariosForReleaseRequest createTicketsFromScenariosForReleaseRequest) throws LicenseException {
        log.debug("POST /api/release/{}/create-tickets-from-scenarios. Request body: {}", releaseId, createTicketsFromScenariosForReleaseRequest);

        // The check uses the release from the path and the main landscape named in the request,
        // and the current user's email, not the user name, is passed on. A license problem
        // surfaces as LicenseException.
        landscapeAccessValidator.validateByReleaseIds(CREATE_TICKETS_FOR_RELEASE, Collections.singletonList(releaseId));
        landscapeAccessValidator.validateByLandscapeId(CREATE_TICKETS_FOR_RELEASE, createTicketsFromScenariosForReleaseRequest.getMainLandscapeId());

        releaseService.createTicketsFromScenarios(
            releaseId,
            createTicketsFromScenariosForReleaseRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserEmail()
        );
        // The reply is built only after the service call returns.
        return ResponseDto
            .create()
            .message("Chosen scenarios were added to selected release");
    }

    @PutMapping(produces = "application/json", consumes = "application/json")
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateRelease(@RequestBody Release release) {
        log.info("PUT /api/release: {}", release);
        // The landscape check uses the id sent in the body, so a release moved to another
        // landscape is checked against its new one. The stored release is checked as well.
        landscapeAccessValidator.validateByReleaseIds(UPDATE_RELEASE, Collections.singletonList(release.getId()));
        landscapeAccessValidator.validateByLandscapeId(UPDATE_RELEASE, release.getDefaultMainLandscapeId());
        // The release from the body is passed as received, together with the organization id. The
        // debug line after it is reached only when the update did not throw.
        releaseService.updateRelease(release, userSearchService.retrieveOrganizationId());
        log.debug("PUT /api/release {} successfully finished", release);
        return ResponseDto.create().message("Release was successfully updated");
    }

}
