/*
 * Gathers transport ids for a ticket, either only those linked to it or also those whose items
 * point to the ticket's tracked objects. It then loads those transports in one search, gives each
 * its own items and sorts them by creation date. Both overview paths end in loadTransports, which
 * does all loading and ordering.
 */
package com.garravan.irt.devops.transportsoverview.service;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Lists the transports of a ticket, oldest first, with their items.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportsOverviewService {

    private final TransportDao transportDao;
    private final TicketDao ticketDao;

    /**
     * True when the ticket has no transport at all, so there is nothing to overview.
     */
    public boolean validateIfTicketIsAvailableForTransportsOverview(Ticket ticket) {
        return transportDao.getTransportIdsByTicketId(ticket.getId()).isEmpty();
    }

    /**
     * Every transport linked to the ticket, active or not.
     */
    public List<Transport> createOverview(String ticketId, String organizationId, boolean batchMode) {
        // Copied into a list because loadTransports takes a List; repeated ids are not removed
        // here.
        return loadTransports(new ArrayList<>(transportDao.getTransportIdsByTicketId(ticketId, batchMode)), organizationId, batchMode);
    }

    /**
     * Also the transports of other tickets that carried one of the object versions linked to this
     * ticket.
     */
    public List<Transport> createOverviewIncludingLookupByTransportedObjectVersion(Ticket ticket) {
        // Fixed to false because this path has no batch mode parameter.
        boolean batchMode = false;
        // A LinkedHashSet drops an id found twice, for example a transport of this ticket that
        // also carries one of its objects; the final order comes from the sort anyway.
        Set<String> transportIds = new LinkedHashSet<>(transportDao.getTransportIdsByTicketId(ticket.getId(), batchMode));
        List<String> trackedObjectIds = ticketDao.getTrackedObjectIdsByTicketId(ticket.getId(), batchMode);
        // Skips the item lookup when the ticket has no tracked objects.
        if (!trackedObjectIds.isEmpty()) {
            transportDao.getTransportItemsByTrackedObjectIds(trackedObjectIds, batchMode)
                .forEach(transportItem -> transportIds.add(transportItem.getTransportId()));
        }
        return loadTransports(new ArrayList<>(transportIds), ticket.getOrganizationId(), batchMode);
    }

    private List<Transport> loadTransports(List<String> transportIds, String organizationId, boolean batchMode) {
        // Returns early with a new list, so neither the search nor the item query runs.
        if (transportIds.isEmpty()) {
            return new ArrayList<>();
        }
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setTransportIds(transportIds);
        // Wrapped in an ArrayList because the list is sorted in place below.
        List<Transport> transports = new ArrayList<>(transportDao.searchByCriteria(transportSearchCriteria, batchMode));
        // One query for the items of all transports found, not one query per transport; ids the
        // search did not return get no items.
        List<TransportItem> transportItems = transportDao.getTransportItemsByTransportIds(
            transports.stream().map(AbstractEntity::getId).toList()
        );
        for (Transport transport : transports) {
            // Each transport filters the whole item list, so the cost grows with transports times
            // items; an item whose transport id matches none is dropped.
            transport.setTransportItems(transportItems.stream().filter(item -> transport.getId().equals(item.getTransportId())).toList());
        }
        // Oldest first, and transports with no creation date go last: creation dates t2, null, t1
        // sort to t1, t2, null.
        transports.sort(Comparator.comparing(Transport::getCreationDate, Comparator.nullsLast(Comparator.naturalOrder())));
        return transports;
    }
}
