/*
 * Finds tickets whose active transports share a batch id so their status transitions can be chosen
 * and applied together. Each lookup starts from a ticket's active transports and collects their
 * distinct batch ids. It then goes from transports in that batch, to transport-to-ticket links, to
 * the distinct tickets. getTicketsForBatchResolution turns these tickets into selection DTOs with
 * a suggested transition, and addTicketWithInProgressTransportationIfExists can append the initial
 * ticket to such a list. getTicketsRelatedToTheSameBatch returns the other tickets of the batch.
 * resolveTicketsInTheSameBatch applies the chosen transition per ticket through
 * TicketStatusTransitionService.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForTicketTransitionSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class TicketBatchStatusTransitionService {

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final TicketSearchService ticketSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;

    public List<TicketDtoForTicketTransitionSelection> getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition) {
        log.debug(
            "#getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition): {}, {}, {}",
            ticketId,
            organizationId,
            ticketTransition
        );

        boolean batchMode = false;

        Ticket initialTicket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());

        // A ticket with no active transport carrying a batch id has no batch, so no DTOs are
        // produced.
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            return Collections.emptyList();
        }

        // Here more than one distinct batch id is an error, whereas
        // getTicketsRelatedToTheSameBatch only logs a warning and carries on with one of them.
        if (batchIdsOfActiveTransports.size() > 1) {
            throw new IllegalStateException(
                String.format(
                    "%d batchIds are found among active transports of the Ticket '%s': %s",
                    batchIdsOfActiveTransports.size(),
                    initialTicket.getTechnicalTicketId(),
                    batchIdsOfActiveTransports
                )
            );
        }

        // Unlike getTicketsRelatedToTheSameBatch, this list is not filtered by id, so the initial
        // ticket is not removed from it.
        List<Ticket> tickets = getTicketsByBatchIdsOfActiveTransports(batchIdsOfActiveTransports, organizationId, batchMode);
        // Transports are initialized before the loop because both the IMPORTED check and the DTO
        // read ticket.getTransports().
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);

        
        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList = new ArrayList<>();
        for (Ticket ticket : tickets) {
            boolean ticketHasNotImportedActiveTransports = isTicketHasNotImportedActiveTransports(ticket);

            // Example: with RESOLVE requested, a ticket that has an IN_PROGRESS transport is
            // offered TO_DEVELOPMENT and false as the last DTO argument; a ticket whose transports
            // are all IMPORTED keeps RESOLVE and gets true.
            TicketTransition suggestedTicketTransition = defineSuggestedTicketTransition(ticketTransition, ticketHasNotImportedActiveTransports);

            ticketDtoForTicketTransitionSelectionList.add(new TicketDtoForTicketTransitionSelection(
                new TicketShortInfo(ticket),
                ticket.getTransports(),
                suggestedTicketTransition,
                !ticketHasNotImportedActiveTransports
            ));
        }

       return ticketDtoForTicketTransitionSelectionList;
    }

    /**
     * Returns the other tickets that share a batch with the given ticket. The ticket's transports
     * must already be loaded, because it reads them directly and does not initialize them.
     */
    public List<TicketShortInfo> getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId) {
        log.debug("#getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId): {}, {}", initialTicket, organizationId);

        boolean batchMode = false;

        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            return Collections.emptyList();
        }

        if (batchIdsOfActiveTransports.size() > 1) {
            log.warn(
                "{} batchIds are found among active transports of the Ticket {}: {}",
                batchIdsOfActiveTransports.size(),
                initialTicket.getTechnicalTicketId(),
                batchIdsOfActiveTransports
            );
        }

        return getTicketsByBatchIdsOfActiveTransports(batchIdsOfActiveTransports, organizationId, batchMode)
            .stream()
            .filter(ticket -> !initialTicket.getId().equals(ticket.getId()))
            .map(TicketShortInfo::new)
            .collect(Collectors.toList());
    }

    @Transactional
    public void resolveTicketsInTheSameBatch(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#resolveTicketsInTheSameBatch(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}", resolveTicketInBatchModeRequest, organizationId, currentUserName, currentUserEmail);

        // Items run in request order with one status call each. A null transition throws
        // NullPointerException from the switch, and a transition with no case here is skipped.
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            String ticketId = item.getTicketId();
            switch (item.getTicketTransition()) {
                case RESOLVE -> ticketStatusTransitionService.moveTicketToNextStage(ticketId, organizationId, currentUserName);
                case TO_DEVELOPMENT -> ticketStatusTransitionService.moveTicketToPrevStage(ticketId, organizationId, currentUserName, currentUserEmail);
                case CANCEL -> ticketStatusTransitionService.cancelTicket(ticketId, organizationId, currentUserName, currentUserEmail);
            }
        }
    }

    private Set<String> getBatchIdsOfActiveTransports(List<Transport> transports) {
        // Only active transports with a non-null batch id count. The Set removes repeats, so two
        // transports in the same batch give a single id.
        return transports.stream().filter(transport -> transport.isActive() && transport.getBatchId() != null)
            .map(Transport::getBatchId)
            .collect(Collectors.toSet());
    }

    private List<Ticket> getTicketsByBatchIdsOfActiveTransports(Set<String> batchIdsOfActiveTransports, String organizationId, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        // Only one batch id is searched. The Set has no defined order, so when several ids exist,
        // which one is used is not determined here.
        transportSearchCriteria.setBatchId(batchIdsOfActiveTransports.iterator().next());
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTransportIds(Utils.getValuesList(transports, AbstractEntity::getId), batchMode);
        // Collecting the ids into a Set means a ticket linked to several transports of the batch
        // is fetched only once.
        Set<String> ticketIds = Utils.getValuesSet(transportToTicketLinks, TransportToTicketLink::getTicketId);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));
        return ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
    }

    /**
     * Returns true as soon as one transport's status differs from IMPORTED; a null status also
     * counts. It does not test isActive, so it relies on what the ticket's transport list holds,
     * and an empty list gives false.
     */
    private boolean isTicketHasNotImportedActiveTransports(Ticket ticket) {
        boolean ticketHasNotImportedActiveTransports = false;
        for (Transport activeTransport : ticket.getTransports()) {
            if (!TransportStatus.IMPORTED.equals(activeTransport.getStatus())) {
                ticketHasNotImportedActiveTransports = true;
                break;
            }
        }
        return ticketHasNotImportedActiveTransports;
    }

    /**
     * Appends the initial ticket to the given list, changing that list, only when the ticket is
     * IN_TRANSPORT, the transition is RESOLVE and at least one active transport has a status from
     * the set below.
     */
    public void addTicketWithInProgressTransportationIfExists(List<TicketDtoForTicketTransitionSelection> allTicketsForBatchResolution,
                                                              String ticketId, TicketTransition ticketTransition, String organizationId) {
        Ticket initialTicket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        if (initialTicket.getStatus() == TicketStatus.IN_TRANSPORT && ticketTransition.equals(TicketTransition.RESOLVE)) {
            // Only whether a matching transport exists matters; the transport found is never read.
            Optional<Transport> transportWithInProgressStatus = initialTicket.getTransports().stream()
                .filter(this::transportIsActiveAndRequiresTicketTransitionSelection)
                .toList().stream().findFirst();
            if (transportWithInProgressStatus.isPresent()) {
                boolean ticketHasNotImportedActiveTransports = isTicketHasNotImportedActiveTransports(initialTicket);
                // A matching transport is active and its status is never IMPORTED, so the check
                // above always returns true here; the suggestion is therefore always
                // TO_DEVELOPMENT, with false as the last DTO argument.
                TicketTransition suggestedTicketTransition = defineSuggestedTicketTransition(TicketTransition.RESOLVE, ticketHasNotImportedActiveTransports);
                allTicketsForBatchResolution.add(new TicketDtoForTicketTransitionSelection(
                    new TicketShortInfo(initialTicket),
                    initialTicket.getTransports(),
                    suggestedTicketTransition,
                    !ticketHasNotImportedActiveTransports
                ));
            }
        }
    }

    private TicketTransition defineSuggestedTicketTransition(TicketTransition ticketTransition, boolean ticketHasNotImportedActiveTransports) {
        TicketTransition suggestedTicketTransition = ticketTransition;
        // Only RESOLVE is changed; TO_DEVELOPMENT and CANCEL are passed back unchanged, whatever
        // the transports hold.
        if (ticketTransition == TicketTransition.RESOLVE && ticketHasNotImportedActiveTransports) {
            suggestedTicketTransition = TicketTransition.TO_DEVELOPMENT;
        }
        return suggestedTicketTransition;
    }

    private boolean transportIsActiveAndRequiresTicketTransitionSelection(Transport transport) {
        // IMPORTED is not in this set, so an imported transport never triggers the selection, even
        // when it is active.
        Set<TransportStatus> transitionSelectionStatusRequiringList = Set.of(
            TransportStatus.IN_PROGRESS,
            TransportStatus.CREATED,
            TransportStatus.REVERTED,
            TransportStatus.WAITING_FOR_APPROVAL,
            TransportStatus.DECLINED
        );
        return transport.isActive() && transitionSelectionStatusRequiringList.contains(transport.getStatus());
    }
}
