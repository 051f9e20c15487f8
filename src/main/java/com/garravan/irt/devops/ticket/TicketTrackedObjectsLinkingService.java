/*
 * Maintains ticket-to-tracked-object links through TicketDao, using TrackedObjectDao to map object
 * ids to their groups. Attaching works out which objects to link and compares them by group with
 * what the ticket already holds. It then deletes the replaced links and adds the new ones.
 * Detaching deletes the given links directly. Both first load the ticket within the organization
 * and, when asked to, refuse RESOLVED or CANCELLED tickets.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Links tracked objects to tickets and removes such links. A ticket holds one version per object
 * group: attaching a version replaces the version of the same group linked before.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsLinkingService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * With useLatestVersions the alive actual version of each requested object's group is linked,
     * otherwise the requested version itself. Objects already linked in that version are skipped.
     */
    public AttachTrackedObjectsResult attachLastVersionsOfTrackedObjects(AttachTrackedObjectsRequest request, boolean batchMode) {
        log.debug("#attachLastVersionsOfTrackedObjects: {}", request);
        Ticket ticket = getTicket(request.getTicketId(), request.getOrganizationId(), batchMode);
        if (request.isValidateTicketStatus()) {
            requireTicketIsOpen(ticket);
        }
        // An empty id list returns before any object search, reporting that nothing was attached.
        if (request.getTrackedObjectIds().isEmpty()) {
            return AttachTrackedObjectsResult.builder().noObjectsAttached(true).build();
        }

        // Ids not found in the organization are silently dropped by this search.
        List<TrackedObject> requestedTrackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(request.getOrganizationId()).trackedObjectIds(request.getTrackedObjectIds()).build(),
            batchMode
        );
        List<TrackedObject> trackedObjectsToAttach = requestedTrackedObjects;
        // Example: requesting version 2 of a group whose alive actual version is 5 links version
        // 5. When no requested object was found, the empty list is kept as it is.
        if (request.isUseLatestVersions() && !requestedTrackedObjects.isEmpty()) {
            trackedObjectsToAttach = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(request.getOrganizationId())
                    .groupIds(requestedTrackedObjects.stream().map(TrackedObject::getGroupId).distinct().toList())
                    .useAliveActualVersion()
                    .build(),
                batchMode
            );
        }

        List<String> linkedTrackedObjectIds = ticketDao.getTrackedObjectIdsByTicketId(ticket.getId(), batchMode);
        // Keyed by group. If the ticket holds several objects of one group, only the first one
        // returned is kept, and the others are neither compared nor replaced.
        Map<String, TrackedObject> linkedTrackedObjectsByGroupId = linkedTrackedObjectIds.isEmpty()
            ? Map.of()
            : trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria.builder(request.getOrganizationId()).trackedObjectIds(linkedTrackedObjectIds).build(),
                    batchMode
                ).stream()
                .collect(Collectors.toMap(TrackedObject::getGroupId, Function.identity(), (first, second) -> first));

        Set<String> idsToAttach = new LinkedHashSet<>();
        List<String> replacedIds = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjectsToAttach) {
            TrackedObject linked = linkedTrackedObjectsByGroupId.get(trackedObject.getGroupId());
            if (linked != null) {
                // A version that is already linked is skipped, so it is neither deleted nor added
                // again.
                if (linked.getId().equals(trackedObject.getId())) {
                    continue;
                }
                // A different version of a linked group is marked for removal. Example: the ticket
                // holds version 3, so attaching version 4 deletes the link to 3 and adds 4.
                replacedIds.add(linked.getId());
            }
            // The set drops duplicates, for example when two requested ids resolve to the same
            // latest version.
            idsToAttach.add(trackedObject.getId());
        }

        // Old links are deleted before the new ones are added.
        if (!replacedIds.isEmpty()) {
            ticketDao.deleteLinksBetweenTicketAndTrackedObjects(ticket.getId(), replacedIds, batchMode);
        }
        for (String trackedObjectId : idsToAttach) {
            ticketDao.addLinkBetweenTicketAndTrackedObject(ticket.getId(), trackedObjectId, batchMode);
        }
        // noObjectsAttached is true when every resolved object was already linked, or when none
        // was found.
        return AttachTrackedObjectsResult.builder().noObjectsAttached(idsToAttach.isEmpty()).build();
    }

    public void detachTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId, boolean validateTicketStatus, boolean batchMode) {
        log.debug("#detachTrackedObjects: ticketId={}, trackedObjectIds={}", ticketId, trackedObjectIds);
        Ticket ticket = getTicket(ticketId, organizationId, batchMode);
        if (validateTicketStatus) {
            requireTicketIsOpen(ticket);
        }
        // Deletes by the given ids without loading the objects or checking that they are linked.
        ticketDao.deleteLinksBetweenTicketAndTrackedObjects(ticket.getId(), trackedObjectIds, batchMode);
    }

    private Ticket getTicket(String ticketId, String organizationId, boolean batchMode) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }
        return ticket;
    }

    private void requireTicketIsOpen(Ticket ticket) {
        // IN_DEVELOPMENT, IN_TRANSPORT and any other status pass.
        if (ticket.getStatus() == TicketStatus.RESOLVED || ticket.getStatus() == TicketStatus.CANCELLED) {
            throw new ApplicationException(String.format(
                "Objects of ticket %s can't be changed in status %s", ticket.getTechnicalTicketId(), ticket.getStatus()
            ));
        }
    }
}
