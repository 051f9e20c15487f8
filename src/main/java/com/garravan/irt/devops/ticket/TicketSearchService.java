/*
 * Loads tickets scoped to one organization. getFullyInitializedTicketById fetches one ticket and
 * hands it to TicketModelInitializationService, which fills its transports and, optionally, its
 * last testing template run. getTicketsByTransports follows transport-to-ticket links, then
 * searches tickets by the ticket ids collected.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads tickets of an organization, with their transports initialized on request.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketSearchService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketModelInitializationService ticketModelInitializationService;

    /**
     * The ticket with its active transports; with initLastTestingTemplateRun also its last testing
     * template run. Throws when the ticket is not found in the organization.
     */
    public Ticket getFullyInitializedTicketById(String ticketId, String organizationId, boolean initLastTestingTemplateRun, boolean batchMode) {
        log.debug("#getFullyInitializedTicketById: ticketId={}, organizationId={}", ticketId, organizationId);
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        // A ticket of another organization is also reported as not found, because the lookup
        // includes organizationId.
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticketId));
        }
        // The ticket is wrapped in a single-element list because the initialization methods take
        // lists. They change this same ticket object, which is then returned.
        List<Ticket> tickets = Collections.singletonList(ticket);
        // Transports are always loaded here, and never in batch mode whatever batchMode says,
        // since initActiveTransports takes no such parameter.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);
        if (initLastTestingTemplateRun) {
            ticketModelInitializationService.initLastTestingTemplateRun(tickets, batchMode);
        }
        return ticket;
    }

    /**
     * The tickets linked to any of the transports; empty for no transports.
     */
    public List<Ticket> getTicketsByTransports(List<Transport> transports, String organizationId, boolean batchMode) {
        // Null and empty input both return before any DAO call.
        if (transports == null || transports.isEmpty()) {
            return new ArrayList<>();
        }
        List<TransportToTicketLink> links = transportDao.selectTransportToTicketLinksByTransportIds(
            Utils.getValuesList(transports, AbstractEntity::getId),
            batchMode
        );
        // Collecting into a set drops repeats of a ticket linked to several of the given
        // transports, so each ticket id is searched once.
        Set<String> ticketIds = Utils.getValuesSet(links, TransportToTicketLink::getTicketId);
        // Returns early when no links were found, skipping the ticket search.
        if (ticketIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The organization criterion also filters out linked tickets that belong to another
        // organization.
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));
        return ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
    }
}
