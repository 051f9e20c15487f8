/*
 * Checks that tracked objects taking part in a transport are neither denied by denying rules nor
 * excluded by exclusion rules. The ticket-based entry points throw one InternalValidationException
 * listing every offending object across all tickets, so nothing is reported until every ticket has
 * been checked. The transport-based entry point does not throw; it marks the
 * TransportValidationResult invalid and attaches a message to each affected source transport item.
 * Both paths initialize tags on the objects before filtering, and both give each rule filter its
 * own copy of the object list.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.InternalValidationException;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.ExclusionRulesFilteringService;
import com.garravan.irt.devops.transport.dto.DeniedTrackedObject;
import com.garravan.irt.devops.transport.validation.TransportValidationResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class DenyingRulesValidator {

    private final TicketDao ticketDao;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final ExclusionRulesFilteringService exclusionRulesFilteringService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    /**
     * Loads the tickets by id within the organization, always in non-batch mode, and hands them to
     * the list overload. An empty id list fails the assertion before any lookup is made.
     */
    public void requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<String> ticketIds, String organizationId) {
        log.debug("#requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<String> ticketIds, String organizationId): {}, {}", ticketIds, organizationId);
        final boolean batchMode = false;
        Assert.notEmpty(ticketIds, "Ticket ids must be not empty");
        List<Ticket> tickets = ticketDao.searchByCriteria(
            TicketSearchCriteria.builder(organizationId)
                .ticketIds(ticketIds)
                .build(), batchMode);

        requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(tickets, batchMode);
    }

    /**
     * Works ticket by ticket: fetch the latest tracked objects, keep only the attached ones,
     * initialize tags, then run the deny filter and the exclusion filter. Messages from both
     * filters collect in one builder, and the method throws only after the loop, so a single error
     * names the problems in every ticket.
     */
    public void requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<Ticket> tickets, boolean batchMode) {
        log.debug("#requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(List<Ticket> ticket, boolean batchMode): {}, {}", tickets, batchMode);
        StringBuilder errorMessageBuilder = new StringBuilder();
        boolean atLeastOneTicketHasObjectsWhoseTransportIsDenied = false;
        boolean atLeastOneTicketHasObjectsThatWereExcluded = false;
        for (Ticket ticket : tickets) {
            List<TrackedObject> attachedTrackedObjects = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), ticket.getOrganizationId(), batchMode);
            // Filters the fetched list in place, dropping objects whose attached flag is false, so
            // every later step sees only objects attached to the ticket.
            CollectionUtils.filter(attachedTrackedObjects, trackedObject -> trackedObject.getAttachedToTicket());
            // Tags are initialized here, before either rule filter receives these objects.
            trackedObjectModelInitializationService.initTags(attachedTrackedObjects, ticket.getOrganizationId(), batchMode);

            // Each filter gets a new copy of the list, so a change a service makes to its argument
            // does not reach the list used by the other filter. Development tickets are checked
            // against their target landscape; every other ticket type is checked against its
            // migration landscape.
            List<DeniedTrackedObject> filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                new ArrayList<>(attachedTrackedObjects),
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(),
                ticket.getTicketType() == TicketType.DEVELOPMENT ? ticket.getTargetLandscapeId() : ticket.getMigrationLandscapeId(),
                ticket.getOrganizationId(), batchMode
            );

            // Appends a block such as "<technical ticket id>: 2 objects whose transport is
            // denied:", followed by one line per object with its type title, name, tracking id and
            // the reason given by the deny filter.
            if (!filteredObjectsDeniedForTransport.isEmpty()) {
                atLeastOneTicketHasObjectsWhoseTransportIsDenied = true;
                errorMessageBuilder.append(
                    String.format("%s: %d objects whose transport is denied:\n%s",
                        ticket.getTechnicalTicketId(),
                        filteredObjectsDeniedForTransport.size(),
                        filteredObjectsDeniedForTransport.stream()
                            .map(denied -> {
                                TrackedObject trackedObject = denied.trackedObject();
                                return String.format("%s: %s (tracking id: %s), reason: %s",
                                    trackedObject.getObjectType().getTitle(), trackedObject.getName(), trackedObject.getId(), denied.reason());
                            })
                            .collect(Collectors.joining("\n"))
                    )
                ).append("\n");
            }

            // Exclusion rules are always checked against the ticket's main landscape, whatever the
            // ticket type, and the excluded objects are reported without a reason.
            List<TrackedObject> filteredObjectsThatWereExcludedFromTransport = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
                new ArrayList<>(attachedTrackedObjects),
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(),
                ticket.getMainLandscapeId(),
                batchMode
            );

            if (!filteredObjectsThatWereExcludedFromTransport.isEmpty()) {
                atLeastOneTicketHasObjectsThatWereExcluded = true;
                errorMessageBuilder.append(
                    String.format("%s: %d objects that were excluded:\n%s",
                        ticket.getTechnicalTicketId(),
                        filteredObjectsThatWereExcludedFromTransport.size(),
                        filteredObjectsThatWereExcludedFromTransport.stream()
                            .map(trackedObject -> String.format("%s: %s (tracking id: %s)",
                                trackedObject.getObjectType().getTitle(), trackedObject.getName(), trackedObject.getId()))
                            .collect(Collectors.joining("\n"))
                    )
                ).append("\n");
            }
        }
        // Either flag alone stops the operation. The message lists the denied and excluded blocks
        // in ticket order.
        if (atLeastOneTicketHasObjectsWhoseTransportIsDenied || atLeastOneTicketHasObjectsThatWereExcluded) {
            throw new InternalValidationException("Transport creation/import is terminated. Some tickets have objects whose transport is denied or that were excluded, " +
                "it's not allowed to process transport for these tickets. " +
                "Either detach objects listed below from the tickets or allow their transport:\n" + errorMessageBuilder);
        }
    }

    /**
     * Unlike the ticket checks, this method records problems instead of throwing, so the caller
     * must act on the result's valid flag. A source transport item gets two messages when its
     * object is both denied and excluded.
     */
    public void requireThatTransportDoesntHaveDeniedOrExcludedObjects(
        TransportValidationResult transportValidationResult,
        Transport transport,
        boolean batchMode
    ) {
        log.debug(
            "#requireThatTransportDoesntHaveDeniedOrExcludedObjects(TransportValidationResult transportValidationResult, Transport transport, boolean batchMode): {}, {}, {}",
            transportValidationResult,
            transport,
            batchMode
        );
        List<TrackedObject> sourceTrackedObjects = transport.getSourceTrackedObjects();
        // Tags are set on the transport's source objects before the two filters below read them.
        trackedObjectModelInitializationService.initTags(sourceTrackedObjects, transport.getOrganizationId(), batchMode);

        Map<String, DeniedTrackedObject> filteredObjectsDeniedForTransport = filterTrackedObjectsThatAreDeniedForTransport(transport,
            sourceTrackedObjects, batchMode);
        Map<String, TrackedObject> filteredObjectsThatWereExcludedFromTransport = filterTrackedObjectsThatAreExcludedFromTransport(transport,
            sourceTrackedObjects, batchMode);

        // Items are matched to the filter results by tracked object id. Items whose object appears
        // in neither map are left untouched.
        for (TransportItem sourceTransportItem : transport.getSourceTransportItems()) {
            DeniedTrackedObject trackedObjectDeniedForTransport = filteredObjectsDeniedForTransport.get(sourceTransportItem
                .getTrackedObjectId());
            if (trackedObjectDeniedForTransport != null) {
                addErrorMessage(transportValidationResult,
                    sourceTransportItem,
                    String.format("Denied for transport (reason: %s). " +
                            "Either detach it from the ticket and recreate a transport again or allow transport for this object on the Landscape page.",
                        trackedObjectDeniedForTransport.reason()));
            }
            TrackedObject trackedObjectExcludedFromTransport = filteredObjectsThatWereExcludedFromTransport.get(sourceTransportItem
                .getTrackedObjectId());
            if (trackedObjectExcludedFromTransport != null) {
                addErrorMessage(transportValidationResult,
                    sourceTransportItem,
                    "Excluded from transport. Either detach it from the ticket and recreate a transport again or include " +
                        "the corresponding Receiver/Interface on the ICO transport configuration page."
                );
            }
        }
    }

    /**
     * The rule group ids are taken from the source objects themselves. The deny filter receives
     * the transport's landscape object, while the exclusion filter below gets only its id. The
     * result is keyed by the denied object's tracking id so it can be looked up per transport
     * item.
     */
    private Map<String, DeniedTrackedObject> filterTrackedObjectsThatAreDeniedForTransport(Transport transport,
                                                                                           List<TrackedObject> sourceTrackedObjects,
                                                                                           boolean batchMode) {
        List<DeniedTrackedObject> filteredTrackedObjects = denyingRulesFilteringService
            .filterTrackedObjectsThatAreDeniedForTransport(
                new ArrayList<>(sourceTrackedObjects),
                Utils.getValuesSet(sourceTrackedObjects, TrackedObject::getGroupId),
                transport.getLandscape(),
                batchMode
            );
        return Utils.buildIdToObjectMap(filteredTrackedObjects, deniedObject -> deniedObject.trackedObject().getId());
    }

    private Map<String, TrackedObject> filterTrackedObjectsThatAreExcludedFromTransport(Transport transport,
                                                                                        List<TrackedObject> sourceTrackedObjects,
                                                                                        boolean batchMode) {
        List<TrackedObject> filteredTrackedObjects = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
                new ArrayList<>(sourceTrackedObjects),
                Utils.getValuesSet(sourceTrackedObjects, TrackedObject::getGroupId),
                transport.getLandscapeId(),
                batchMode
            );
        return Utils.buildIdToObjectMap(filteredTrackedObjects, TrackedObject::getId);
    }

    /**
     * Records the message in two places: on the overall result, which is also marked invalid, and
     * in the item's own list of validation errors.
     */
    private void addErrorMessage(
        TransportValidationResult transportValidationResult,
        TransportItem sourceTransportItem,
        String errorMessage
    ) {
        transportValidationResult.setValid(false);
        transportValidationResult.getValidationErrors().add(errorMessage);
        sourceTransportItem.getDeserializedAdditionalData().getValidationErrors().add(errorMessage);
    }
}
