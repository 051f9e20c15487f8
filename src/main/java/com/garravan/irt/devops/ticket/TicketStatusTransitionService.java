/*
 * Changes ticket status and cancels transports inside Spring transactions, so the DAO writes made
 * in one call commit or roll back together. Each public ticket method loads the ticket and its
 * active transports through TicketSearchService, checks the current status, cancels transports
 * where needed, then writes the new status through changeStatus. The replacement method reads a
 * transport's tickets and items and asks TicketTrackedObjectsSearchService for the latest object
 * versions. It then cancels the old transport and returns a request describing the new one,
 * without creating it.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.CreateTransportWithLatestVersionsRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves tickets through IN_DEVELOPMENT -> IN_TRANSPORT -> RESOLVED, back to development, or to
 * CANCELLED. Going back or cancelling cancels the ticket's active transports that are not imported.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketStatusTransitionService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketSearchService ticketSearchService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;

    @Transactional
    public void moveTicketToNextStage(String ticketId, String organizationId, String currentUserName) {
        // Only the transports are needed for the status check: the last testing template run is
        // not loaded, and the reads are not batched.
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        // Example: IN_TRANSPORT becomes RESOLVED. RESOLVED, CANCELLED or any other status throws
        // before anything is written.
        TicketStatus newStatus = switch (ticket.getStatus()) {
            case IN_DEVELOPMENT -> TicketStatus.IN_TRANSPORT;
            case IN_TRANSPORT -> TicketStatus.RESOLVED;
            default -> throw new ApplicationException(String.format(
                "Ticket %s in status %s can't be moved to the next stage", ticket.getTechnicalTicketId(), ticket.getStatus()
            ));
        };
        changeStatus(ticket, newStatus, currentUserName);
    }

    @Transactional
    public void moveTicketToPrevStage(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        // Only IN_TRANSPORT and RESOLVED may go back; IN_DEVELOPMENT and CANCELLED throw.
        if (ticket.getStatus() != TicketStatus.IN_TRANSPORT && ticket.getStatus() != TicketStatus.RESOLVED) {
            throw new ApplicationException(String.format(
                "Ticket %s in status %s can't be moved back to development", ticket.getTechnicalTicketId(), ticket.getStatus()
            ));
        }
        // Transports are cancelled before the status changes, and both writes share the
        // transaction.
        cancelNotImportedActiveTransports(ticket, currentUserEmail);
        changeStatus(ticket, TicketStatus.IN_DEVELOPMENT, currentUserName);
    }

    @Transactional
    public void cancelTicket(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        // Any other status can be cancelled, RESOLVED included.
        if (ticket.getStatus() == TicketStatus.CANCELLED) {
            throw new ApplicationException(String.format("Ticket %s is already cancelled", ticket.getTechnicalTicketId()));
        }
        cancelNotImportedActiveTransports(ticket, currentUserEmail);
        changeStatus(ticket, TicketStatus.CANCELLED, currentUserName);
    }

    /**
     * Cancels the given transport and returns one creation request for a new transport on the same
     * landscape and tickets, holding the latest versions of the tickets' objects that the cancelled
     * transport carried.
     */
    @Transactional
    public List<CreateTransportRequest> cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation(
        CreateTransportWithLatestVersionsRequest request,
        String organizationId,
        String currentUserName,
        String currentUserTechnicalId
    ) {
        boolean batchMode = false;
        Transport transport = transportDao.getByIdAndOrganizationId(request.getTransportId(), organizationId, batchMode);
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find transport with id %s", request.getTransportId()));
        }
        // The same active and not imported condition used in cancelNotImportedActiveTransports
        // decides whether a transport may be replaced.
        if (!transport.isActive() || transport.getStatus() == TransportStatus.IMPORTED) {
            throw new ApplicationException(String.format(
                "Transport %s is not active or already imported, a new transport can't replace it", transport.getTechnicalTransportId()
            ));
        }
        // The ticket ids are read before the transport is cancelled, and they are reused unchanged
        // for the new transport.
        List<String> ticketIds = transportDao.getTicketIdsByTransportId(transport.getId(), batchMode);

        // Only items with no source transport item and with a tracked object count here, and their
        // groups decide which latest versions are carried over. Linked sets keep the order in
        // which values were first seen and drop duplicates.
        Set<String> transportedGroupIds = new LinkedHashSet<>();
        for (TransportItem transportItem : transportDao.getTransportItemsByTransportIds(Collections.singletonList(transport.getId()))) {
            if (transportItem.getSourceTransportItemId() == null && transportItem.getTrackedObject() != null) {
                transportedGroupIds.add(transportItem.getTrackedObject().getGroupId());
            }
        }
        Set<String> latestTrackedObjectIds = new LinkedHashSet<>();
        // Example: tickets linked to groups A, B and C, whose transport carried A and C, yield
        // only the latest versions of A and C. An object shared by two tickets appears once.
        for (String ticketId : ticketIds) {
            for (TrackedObject trackedObject : ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode)) {
                if (transportedGroupIds.contains(trackedObject.getGroupId())) {
                    latestTrackedObjectIds.add(trackedObject.getId());
                }
            }
        }

        // Cancellation happens after all the reads, so a failure in them leaves the transport
        // untouched.
        cancelTransport(transport, currentUserTechnicalId);
        log.info("Transport {} was cancelled by {} to be recreated with the latest object versions", transport.getTechnicalTransportId(), currentUserName);

        // Always one request. It only describes the new transport; creating it is left to the
        // caller.
        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();
        createTransportRequests.add(CreateTransportRequest.builder()
            .landscapeId(transport.getLandscapeId())
            .ticketIds(ticketIds)
            .sourceTrackedObjectIds(new ArrayList<>(latestTrackedObjectIds))
            .name(transport.getName())
            .description(transport.getDescription())
            .groupId(transport.getGroupId())
            .build());
        return createTransportRequests;
    }

    /**
     * Works on the transports loaded into the ticket, which TicketSearchService limits to active
     * ones; imported transports are kept.
     */
    private void cancelNotImportedActiveTransports(Ticket ticket, String currentUserEmail) {
        for (Transport transport : ticket.getTransports()) {
            if (transport.isActive() && transport.getStatus() != TransportStatus.IMPORTED) {
                cancelTransport(transport, currentUserEmail);
            }
        }
    }

    /**
     * Also changes the in-memory transport, so callers see the CANCELED status. The write is never
     * batched.
     */
    private void cancelTransport(Transport transport, String cancelledBy) {
        log.debug("Transport {} is cancelled by {}", transport.getTechnicalTransportId(), cancelledBy);
        transport.setStatus(TransportStatus.CANCELED);
        transport.setActive(false);
        transportDao.update(transport, false);
    }

    /**
     * The old status is logged before it is overwritten. The update is never batched.
     */
    private void changeStatus(Ticket ticket, TicketStatus newStatus, String currentUserName) {
        log.info("Ticket {}: {} -> {} by {}", ticket.getTechnicalTicketId(), ticket.getStatus(), newStatus, currentUserName);
        ticket.setStatus(newStatus);
        ticketDao.update(ticket, false);
    }
}
