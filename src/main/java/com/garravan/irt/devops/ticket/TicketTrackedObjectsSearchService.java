/*
 * Reads the tracked objects linked to a ticket in two forms: the linked versions themselves, or
 * the alive actual versions of their groups. Both start from the link ids in TicketDao and resolve
 * the objects through TrackedObjectDao searches scoped to the organization.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the tracked objects linked to a ticket.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsSearchService {

    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * The object versions exactly as they were linked to the ticket.
     */
    public List<TrackedObject> getTrackedObjectsByTicketId(String ticketId, String organizationId) {
        // Reads are never batched here, because this method takes no batchMode parameter.
        boolean batchMode = false;
        List<String> trackedObjectIds = ticketDao.getTrackedObjectIdsByTicketId(ticketId, batchMode);
        // Skips the object search when the ticket has no links.
        if (trackedObjectIds.isEmpty()) {
            return new ArrayList<>();
        }
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(trackedObjectIds).build(),
            batchMode
        );
    }

    /**
     * The alive actual versions of the objects (by group) linked to the ticket, whatever version
     * was linked.
     */
    public List<TrackedObject> findLatestTrackedObjectsForTicket(String ticketId, String organizationId, boolean batchMode) {
        List<String> trackedObjectIds = ticketDao.getTrackedObjectIdsByTicketId(ticketId, batchMode);
        if (trackedObjectIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The linked ids serve only to find their groups; the linked versions themselves are
        // discarded.
        List<String> groupIds = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(trackedObjectIds).build(),
                batchMode
            ).stream()
            .map(TrackedObject::getGroupId)
            .distinct()
            .toList();
        // The list is empty when none of the linked ids is found in the organization.
        if (groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Example: a ticket linked to version 2 of a group whose alive actual version is 4 gets
        // version 4 back.
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).groupIds(groupIds).useAliveActualVersion().build(),
            batchMode
        );
    }
}
