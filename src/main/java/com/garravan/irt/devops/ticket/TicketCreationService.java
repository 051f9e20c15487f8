/*
 * Builds a new ticket for an organization, stores it and links tracked objects to it, passing the
 * caller's batchMode to every TicketDao call. The technical id comes from counting the
 * organization's existing tickets, so that search must run before the insert.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.TicketDao;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Creates tickets with the next free technical id of the organization ("TCK-1", "TCK-2", ...).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketCreationService {

    private static final String TECHNICAL_TICKET_ID_PREFIX = "TCK-";

    private final TicketDao ticketDao;

    /**
     * Stores a new ticket in IN_DEVELOPMENT and links the given tracked objects to it.
     */
    public Ticket createTicket(String name, TicketType ticketType, String mainLandscapeId, String assigneeEmail,
                               List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        Ticket ticket = new Ticket();
        // A random UUID is the primary id; the technical id set below is the sequential one.
        ticket.setId(UUID.randomUUID().toString());
        ticket.setOrganizationId(organizationId);
        ticket.setName(name);
        ticket.setTicketType(ticketType);
        ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
        ticket.setMainLandscapeId(mainLandscapeId);
        ticket.setAssigneeEmail(assigneeEmail);
        // The number is the count of the organization's tickets plus one: with 4 tickets found,
        // the new one becomes TCK-5. The count runs before the insert, so the new ticket is not
        // part of it.
        ticket.setTechnicalTicketId(TECHNICAL_TICKET_ID_PREFIX
            + (ticketDao.searchIdsByCriteria(new TicketSearchCriteria(organizationId), batchMode).size() + 1));
        ticketDao.insert(ticket, batchMode);
        // An empty trackedObjectIds list stores the ticket without links. Each id gets its own
        // link call, duplicate ids included.
        for (String trackedObjectId : trackedObjectIds) {
            ticketDao.addLinkBetweenTicketAndTrackedObject(ticket.getId(), trackedObjectId, batchMode);
        }
        log.debug("Ticket {} was created", ticket.getTechnicalTicketId());
        return ticket;
    }
}
