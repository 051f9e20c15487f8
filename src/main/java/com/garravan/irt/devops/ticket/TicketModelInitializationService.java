/*
 * Fills transient fields of tickets that are already loaded, changing the given ticket objects in
 * place instead of returning new ones. initActiveTransports loads all ticket-to-transport links
 * for the batch at once and fetches the linked transports in one search. It keeps only the active
 * transports, then gives each ticket its own subset. initLastTestingTemplateRun runs one query per
 * ticket that has a testing template.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Fills the derived parts of ticket models: their active transports and last testing template run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TicketModelInitializationService {

    private final TransportDao transportDao;
    private final TestingTemplateRunDao testingTemplateRunDao;

    /**
     * Sets on each ticket the active transports linked to it (an empty list when none).
     */
    public void initActiveTransports(List<Ticket> tickets, String organizationId) {
        // Returns early so no link query runs with an empty id list; the tickets then keep
        // whatever transports they had.
        if (tickets.isEmpty()) {
            return;
        }
        // Reads are never batched here, because this method takes no batchMode parameter.
        boolean batchMode = false;
        List<TransportToTicketLink> links = transportDao.selectTransportToTicketLinksByTicketIds(
            Utils.getValuesList(tickets, AbstractEntity::getId),
            batchMode
        );
        Map<String, Transport> activeTransportById = new HashMap<>();
        // Without links, the transport search is skipped and every ticket gets an empty list
        // below.
        if (!links.isEmpty()) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            // The ids go through a set, so a transport linked to several tickets is requested
            // once.
            transportSearchCriteria.setTransportIds(new ArrayList<>(Utils.getValuesSet(links, TransportToTicketLink::getTransportId)));
            for (Transport transport : transportDao.searchByCriteria(transportSearchCriteria, batchMode)) {
                if (transport.isActive()) {
                    activeTransportById.put(transport.getId(), transport);
                }
            }
        }
        // Scans every link for every ticket, so the cost grows with tickets times links. A link
        // whose transport is inactive, or was not found in the organization, is dropped by the
        // null check.
        for (Ticket ticket : tickets) {
            List<Transport> activeTransports = new ArrayList<>();
            for (TransportToTicketLink link : links) {
                Transport transport = activeTransportById.get(link.getTransportId());
                if (ticket.getId().equals(link.getTicketId()) && transport != null) {
                    activeTransports.add(transport);
                }
            }
            ticket.setTransports(activeTransports);
        }
    }

    /**
     * Sets on each ticket the last run of its testing template; tickets without a testing template
     * keep none.
     */
    public void initLastTestingTemplateRun(List<Ticket> tickets, boolean batchMode) {
        for (Ticket ticket : tickets) {
            // Tickets without a template are left untouched, not reset to null.
            if (ticket.getTestingTemplateId() != null) {
                ticket.setLastTestingTemplateRun(
                    testingTemplateRunDao.selectLastTestingTemplateRun(ticket.getTestingTemplateId(), ticket.getOrganizationId(), batchMode)
                );
            }
        }
    }
}
