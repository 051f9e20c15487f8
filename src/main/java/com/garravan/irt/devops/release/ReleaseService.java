/*
 * Spring service for migration releases, each scoped to an organization. Every operation on
 * existing releases first looks the release up by id and organization through getRelease, which
 * throws ApplicationException when none is found. That error is unchecked, so inside
 * @Transactional methods it rolls back the earlier writes. Ticket links are kept through
 * ReleaseDao. Releasing delegates to the ticket transition service, and creating tickets from
 * scenarios delegates to the ticket creation service.
 */
package com.garravan.irt.devops.release;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.release.dto.request.CreateReleaseRequest;
import com.garravan.irt.devops.release.dto.request.CreateTicketsFromScenariosForReleaseRequest;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Migration releases: a named set of tickets on a main landscape, released together.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReleaseService {

    private final ReleaseDao releaseDao;
    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketCreationService ticketCreationService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * With the flag false, it returns every release of the organization. With it true, it keeps
     * only releases whose default main landscape the current user may work with.
     */
    public List<Release> getAllMigrationReleases(boolean fetchOnlyAllowedForCurrentUser, String organizationId) {
        List<Release> releases = releaseDao.searchByCriteria(new ReleaseSearchCriteria(organizationId), false);
        if (!fetchOnlyAllowedForCurrentUser) {
            return releases;
        }
        return releases.stream()
            .filter(release -> landscapeAccessValidator.checkIfUserCanWorkWithLandscape(release.getDefaultMainLandscapeId()))
            .toList();
    }

    public Release getFullyInitializedReleaseById(String id, String organizationId) {
        // Reads outside batch mode and throws when the release is not in the organization.
        return getRelease(id, organizationId, false);
    }

    @Transactional
    public Release createMigrationRelease(CreateReleaseRequest createReleaseRequest, String organizationId, String currentUserName) {
        Release release = createReleaseRequest.getRelease();
        // Missing, null and blank names are rejected before any write.
        if (release == null || release.getName() == null || release.getName().isBlank()) {
            throw new ApplicationException("Release name must be defined");
        }
        boolean batchMode = false;
        // A new random id replaces any id the request carried, and the organization comes from the
        // argument, not from the request.
        release.setId(UUID.randomUUID().toString());
        release.setOrganizationId(organizationId);
        releaseDao.insert(release, batchMode);
        for (String ticketId : createReleaseRequest.getTicketIdsToAttach()) {
            // A missing ticket throws after the release was inserted. The transaction then rolls
            // back the insert and any links already added.
            requireTicket(ticketId, organizationId, batchMode);
            releaseDao.addLinkBetweenReleaseAndTicket(release.getId(), ticketId, batchMode);
        }
        log.info("Release {} was created by {}", release.getName(), currentUserName);
        return release;
    }

    @Transactional
    public void deleteMigrationReleases(List<String> migrationReleaseIds, String organizationId) {
        boolean batchMode = false;
        // Every id is checked before anything is deleted, so one unknown id leaves all releases in
        // place.
        migrationReleaseIds.forEach(id -> getRelease(id, organizationId, batchMode));
        // Links are removed before the releases, so no link is left pointing at a deleted release.
        releaseDao.deleteAllLinksBetweenReleaseAndTicketsByReleaseIds(migrationReleaseIds, batchMode);
        releaseDao.deleteByIds(migrationReleaseIds, batchMode);
    }

    /**
     * Moves every ticket of each release to its next stage.
     */
    @Transactional
    public void performReleaseOperation(List<String> migrationReleaseIds, String organizationId, String currentUserName) {
        // Releases are processed in the given order within one transaction, each after its
        // existence check.
        for (String releaseId : migrationReleaseIds) {
            Release release = getRelease(releaseId, organizationId, false);
            for (String ticketId : releaseDao.getTicketIdsByReleaseId(release.getId(), false)) {
                // Each attached ticket is moved one stage. A failure here rolls back the moves
                // already done for every release in the call.
                ticketStatusTransitionService.moveTicketToNextStage(ticketId, organizationId, currentUserName);
            }
            log.info("Release {} was released by {}", release.getName(), currentUserName);
        }
    }

    /**
     * Tickets already in the release are skipped.
     */
    @Transactional
    public void attachTickets(String releaseId, List<String> ticketIdsToAttach, String organizationId) {
        boolean batchMode = false;
        Release release = getRelease(releaseId, organizationId, batchMode);
        // The attached ids are read once, before the loop.
        List<String> attachedTicketIds = releaseDao.getTicketIdsByReleaseId(release.getId(), batchMode);
        for (String ticketId : ticketIdsToAttach) {
            // Every id is checked, even one already attached, so an unknown id fails the whole
            // call.
            requireTicket(ticketId, organizationId, batchMode);
            if (!attachedTicketIds.contains(ticketId)) {
                releaseDao.addLinkBetweenReleaseAndTicket(release.getId(), ticketId, batchMode);
            }
        }
    }

    @Transactional
    public void detachTickets(String releaseId, List<String> ticketIdsToDetach, String organizationId, String currentUserName) {
        // Only the release must exist; the ticket ids are not looked up.
        boolean batchMode = false;
        Release release = getRelease(releaseId, organizationId, batchMode);
        for (String ticketId : ticketIdsToDetach) {
            releaseDao.deleteLinkBetweenReleaseAndTicket(release.getId(), ticketId, batchMode);
        }
        // The count is the number of ids requested, not the number of links actually removed.
        log.debug("{} tickets were detached from release {} by {}", ticketIdsToDetach.size(), release.getName(), currentUserName);
    }

    /**
     * One migration ticket per scenario (tracked object group), holding the scenario's alive
     * actual object, assigned to the current user and attached to the release.
     */
    @Transactional
    public void createTicketsFromScenarios(String releaseId, CreateTicketsFromScenariosForReleaseRequest request, String organizationId, String currentUserEmail) {
        boolean batchMode = false;
        // The release check runs first, so a missing release is reported before an empty scenario
        // list.
        Release release = getRelease(releaseId, organizationId, batchMode);
        if (request.getScenarioIds().isEmpty()) {
            throw new ApplicationException("No scenarios were chosen");
        }
        // Selects the alive actual objects of the given groups. Scenario ids that match none
        // produce no ticket and raise no error.
        List<TrackedObject> scenarios = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).groupIds(request.getScenarioIds()).useAliveActualVersion().build(),
            batchMode
        );
        for (TrackedObject scenario : scenarios) {
            // The ticket is named after the scenario, holds only that object's id and is linked to
            // the release right away.
            Ticket ticket = ticketCreationService.createTicket(
                scenario.getName(),
                TicketType.MIGRATION,
                request.getMainLandscapeId(),
                currentUserEmail,
                Collections.singletonList(scenario.getId()),
                organizationId,
                batchMode
            );
            releaseDao.addLinkBetweenReleaseAndTicket(release.getId(), ticket.getId(), batchMode);
        }
    }

    @Transactional
    public void updateRelease(Release release, String organizationId) {
        // Checks that the release exists in this organization. Setting the organization from the
        // argument keeps an update from moving it to another one.
        getRelease(release.getId(), organizationId, false);
        release.setOrganizationId(organizationId);
        releaseDao.update(release, false);
    }

    private Release getRelease(String id, String organizationId, boolean batchMode) {
        Release release = releaseDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (release == null) {
            throw new ApplicationException(String.format("Cannot find release with id %s", id));
        }
        return release;
    }

    /**
     * Only existence within the organization is checked; the ticket itself is not returned.
     */
    private void requireTicket(String ticketId, String organizationId, boolean batchMode) {
        if (ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode) == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }
    }
}
