/*
 * Enriches Transport objects after they are loaded, by mutating them in place. It attaches tickets
 * through transport-to-ticket links, resolves each item's tracked objects and landscape item, and
 * decides which landscape item can be imported to, rolled back or completed. It also marks
 * transports that miss objects of the real transport, and fills batch siblings, user display names
 * and CTS child transports. initDependentObjectsForTransportItems sets the items that the
 * import/rollback detection reads, and it calls that detection itself when a landscape is present.
 * The check for missing objects needs tracked objects already set on the source items.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.pro.simplequery.dto.TransportObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Fills the parts of a Transport that are not stored with it: tickets, items with their tracked
 * objects and landscape items, the landscape item to import to / roll back / complete, related
 * transports and user names.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportModelInitializationService {

    private final TransportDao transportDao;
    private final TicketDao ticketDao;
    private final TrackedObjectDao trackedObjectDao;
    private final UserSearchService userSearchService;

    /**
     * Single-transport variant: one query for the linked ticket ids, then one ticket search. When
     * there are no links, the result is an empty list and no ticket query is made.
     */
    public void initTickets(Transport transport) {
        List<String> ticketIds = transportDao.getTicketIdsByTransportId(transport.getId());
        transport.setTickets(searchTickets(ticketIds, transport.getOrganizationId()));
    }

    /**
     * Batch variant that avoids one query per transport. It loads the links of all given
     * transports at once, searches every distinct ticket once, then groups the tickets by
     * transport id. A null or empty transport list returns at once.
     */
    public void initTickets(List<Transport> transports, String organizationId) {
        if (CollectionUtils.isEmpty(transports)) {
            return;
        }
        List<TransportToTicketLink> links = transportDao.selectTransportToTicketLinksByTransportIds(
            Utils.getValuesList(transports, AbstractEntity::getId)
        );
        // distinct() keeps a ticket linked to several transports from being searched more than
        // once. The resulting map is keyed by ticket id.
        Map<String, Ticket> idToTicket = Utils.buildMapFromList(
            searchTickets(links.stream().map(TransportToTicketLink::getTicketId).distinct().toList(), organizationId),
            AbstractEntity::getId,
            ticket -> ticket
        );
        Map<String, List<Ticket>> transportIdToTickets = new HashMap<>();
        for (TransportToTicketLink link : links) {
            Ticket ticket = idToTicket.get(link.getTicketId());
            // Links whose ticket was not returned by the organization-scoped search are dropped,
            // so no transport's list ever holds null.
            if (ticket != null) {
                transportIdToTickets.computeIfAbsent(link.getTransportId(), key -> new ArrayList<>()).add(ticket);
            }
        }
        for (Transport transport : transports) {
            // A transport without links gets a new empty list, never null, and each transport gets
            // its own list instance.
            transport.setTickets(transportIdToTickets.getOrDefault(transport.getId(), new ArrayList<>()));
        }
    }

    /**
     * Loads the items of the transport with their tracked objects (and the object state to roll
     * back to) and landscape items, then works out which operation is possible next.
     */
    public void initDependentObjectsForTransportItems(Transport transport, String organizationId, boolean completingTransport) {
        // One query for this transport's items. The ids gathered next cover both the item's own
        // object and its pre-import object, so both come back from a single search.
        List<TransportItem> transportItems = transportDao.getTransportItemsByTransportIds(Collections.singletonList(transport.getId()));

        Set<String> trackedObjectIds = new HashSet<>();
        for (TransportItem transportItem : transportItems) {
            if (transportItem.getTrackedObjectId() != null) {
                trackedObjectIds.add(transportItem.getTrackedObjectId());
            }
            // The pre-import object id is kept in the item's deserialized additional data. It is
            // gathered here so it is loaded in the same search as the current objects.
            if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() != null) {
                trackedObjectIds.add(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport());
            }
        }
        Map<String, TrackedObject> idToTrackedObject = new HashMap<>();
        // The search is skipped when no item refers to any object, so a criteria object with an
        // empty id list is never built.
        if (!trackedObjectIds.isEmpty()) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
                .trackedObjectIds(new ArrayList<>(trackedObjectIds))
                .build();
            for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria)) {
                idToTrackedObject.put(trackedObject.getId(), trackedObject);
            }
        }

        Map<String, LandscapeItem> idToLandscapeItem = new HashMap<>();
        // Landscape items come from the landscape already attached to the transport, not from a
        // query. Without a landscape, every item's landscape item stays null and the
        // import/rollback detection is skipped.
        if (transport.getLandscape() != null) {
            for (LandscapeItem landscapeItem : transport.getLandscape().getLandscapeItems()) {
                idToLandscapeItem.put(landscapeItem.getId(), landscapeItem);
            }
        }

        for (TransportItem transportItem : transportItems) {
            // An id missing from the search result, or a null id, leaves the item's tracked object
            // null, since HashMap.get returns null for both.
            transportItem.setTrackedObject(idToTrackedObject.get(transportItem.getTrackedObjectId()));
            String objectIdOfStateBeforeImport = transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport();
            if (objectIdOfStateBeforeImport != null) {
                transportItem.setTrackedObjectForReverting(idToTrackedObject.get(objectIdOfStateBeforeImport));
            }
            transportItem.setLandscapeItem(idToLandscapeItem.get(transportItem.getLandscapeItemId()));
        }
        // The items are set on the transport before the detection runs, because the detection
        // reads them back from the transport.
        transport.setTransportItems(transportItems);

        if (transport.getLandscape() != null) {
            detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(transport.getLandscape(), transport, completingTransport);
        }
    }

    /**
     * Import goes to the first target landscape item whose items are not all imported yet, once
     * the item before it has something imported. Rollback is possible on the last landscape item
     * with imported items. Completion is possible on a landscape item whose import was done
     * without finishing it (PI change lists left open), or, when completing, on the last imported
     * one while the transport is still in progress.
     */
    public void detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(
        Landscape landscape,
        Transport transport,
        boolean completingTransport
    ) {
        // All flags and ids are reset first, so a transport passed in again never keeps a stale
        // decision, including on the early return just below.
        transport.setPossibleToImport(false);
        transport.setPossibleToRollback(false);
        transport.setPossibleToCompleteTransport(false);
        transport.setLandscapeItemIdToImportTo(null);
        transport.setLandscapeItemIdToRollback(null);
        transport.setLandscapeItemIdToCompleteTransport(null);

        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        // Index 0 is treated as the source system and every later index as a target. With fewer
        // than two landscape items there is no target, so everything stays disabled.
        if (landscapeItems == null || landscapeItems.size() < 2) {
            return;
        }
        // Items without a landscape item id are left out, because Collectors.groupingBy throws on
        // a null key.
        Map<String, List<TransportItem>> landscapeItemIdToItems = transport.getTransportItems()
            .stream()
            .filter(transportItem -> transportItem.getLandscapeItemId() != null)
            .collect(Collectors.groupingBy(TransportItem::getLandscapeItemId));

        // Rollback is allowed in both IN_PROGRESS and IMPORTED, while import is allowed only in
        // IN_PROGRESS.
        boolean transportIsActive = transport.getStatus() == TransportStatus.IN_PROGRESS || transport.getStatus() == TransportStatus.IMPORTED;

        LandscapeItem lastImportedLandscapeItem = null;
        LandscapeItem landscapeItemToImportTo = null;
        // First pass over the targets. The last target with at least one imported or skipped item
        // becomes the rollback candidate, and the first target not fully processed becomes the
        // import candidate. Example with targets T1, T2, T3: T1 fully imported, T2 half imported
        // and T3 empty gives lastImported = T2 and import target = T2.
        for (int i = 1; i < landscapeItems.size(); i++) {
            LandscapeItem landscapeItem = landscapeItems.get(i);
            List<TransportItem> items = landscapeItemIdToItems.getOrDefault(landscapeItem.getId(), new ArrayList<>());
            boolean somethingImported = items.stream().anyMatch(item -> item.getStatus() == TransportItemStatus.IMPORTED_SUCCESSFULLY
                || item.getStatus() == TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
            // A target with no items counts as not processed, so an untouched target can become
            // the import target.
            boolean everythingProcessed = !items.isEmpty() && items.stream().allMatch(item -> item.getStatus() == TransportItemStatus.IMPORTED_SUCCESSFULLY
                || item.getStatus() == TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
            if (somethingImported) {
                lastImportedLandscapeItem = landscapeItem;
            }
            if (landscapeItemToImportTo == null && !everythingProcessed) {
                landscapeItemToImportTo = landscapeItem;
            }
        }

        for (int i = 1; i < landscapeItems.size(); i++) {
            LandscapeItem landscapeItem = landscapeItems.get(i);
            // Second pass. Importing to a target needs at least one imported or skipped item on
            // the previous target, except for the first target (index 1), which follows only the
            // source. In the example above, T2 qualifies because T1 has imported items.
            boolean prevStageAllowsImport = i == 1 || landscapeItemIdToItems.getOrDefault(landscapeItems.get(i - 1).getId(), new ArrayList<>())
                .stream()
                .anyMatch(item -> item.getStatus() == TransportItemStatus.IMPORTED_SUCCESSFULLY
                    || item.getStatus() == TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);
            // The flags of every target are written here, so only the chosen candidates end up
            // true and any earlier true values are cleared.
            landscapeItem.setPossibilityToImportTo(
                transport.getStatus() == TransportStatus.IN_PROGRESS
                    && landscapeItem == landscapeItemToImportTo
                    && prevStageAllowsImport
            );
            landscapeItem.setPossibilityToRollback(transportIsActive && landscapeItem == lastImportedLandscapeItem);
        }
        // The source system is never an import or rollback target, whatever the loops set.
        landscapeItems.get(0).setPossibilityToImportTo(false);
        landscapeItems.get(0).setPossibilityToRollback(false);

        // The transport-level flags follow the candidate's own flags. A candidate that failed the
        // status check or the previous-stage check leaves the transport unable to import.
        if (landscapeItemToImportTo != null && landscapeItemToImportTo.isPossibilityToImportTo()) {
            transport.setPossibleToImport(true);
            transport.setLandscapeItemIdToImportTo(landscapeItemToImportTo.getId());
        }
        if (lastImportedLandscapeItem != null && lastImportedLandscapeItem.isPossibilityToRollback()) {
            transport.setPossibleToRollback(true);
            transport.setLandscapeItemIdToRollback(lastImportedLandscapeItem.getId());
        }
        // A recorded last import finish date counts as an import done without activation only on
        // PRO-platform landscapes that use integrated transport management.
        boolean importWithoutActivationWasDone = Platform.PRO.equals(landscape.getPlatform())
            && landscape.isUseIntegratedTransportManagement()
            && transport.getDeserializedAdditionalData().getLastImportFinishDate() != null;
        // Completion always targets the last imported landscape item and requires IN_PROGRESS. The
        // completingTransport flag grants it even when no unfinished import was recorded.
        if (lastImportedLandscapeItem != null
            && transport.getStatus() == TransportStatus.IN_PROGRESS
            && (importWithoutActivationWasDone || completingTransport)) {
            transport.setPossibleToCompleteTransport(true);
            transport.setLandscapeItemIdToCompleteTransport(lastImportedLandscapeItem.getId());
        }
    }

    /**
     * For PI file and CTS transports the real transport on the PI system lists its objects. A
     * transport that misses any of them in its source items is marked not valid.
     */
    public void checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(Transport transport, String organizationId) {
        // Without a source agent or an external id the real transport can't be looked up, so the
        // transport's validity is left as it is.
        String sourceAgentId = transport.getSourceAgent().map(AbstractEntity::getId).orElse(null);
        if (sourceAgentId == null || transport.getExternalId() == null) {
            return;
        }
        // Looks up the latest tracked object on the source agent that is named after the external
        // transport id. That object's additional data lists the objects of the real transport.
        List<TrackedObject> realTransportTrackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(sourceAgentId)
                .isLastObjects(true)
                .objectNames(Collections.singletonList(TransportObject.buildTransportObjectName(transport.getExternalId(), false)))
                .build()
        );
        // When no such object is found there is nothing to compare against, and validity is left
        // unchanged rather than set to false.
        if (realTransportTrackedObjects.isEmpty()) {
            return;
        }
        // Items are compared by object name. Source items whose tracked object was not loaded are
        // skipped, so if initDependentObjectsForTransportItems has not run, every name counts as
        // missing.
        Set<String> namesInIrtTransport = transport.getSourceTransportItems()
            .stream()
            .map(TransportItem::getTrackedObject)
            .filter(Objects::nonNull)
            .map(TrackedObject::getName)
            .collect(Collectors.toSet());
        // Only the first search result is used. Example: the real transport lists A, B and C while
        // the source items hold A and C, so B is missing and the transport becomes not valid. This
        // method never sets valid back to true.
        List<String> missingObjectNames = realTransportTrackedObjects.getFirst()
            .getDeserializedAdditionalData()
            .getXiReferenceMetadataList()
            .stream()
            .map(XiReferenceMetadata::getName)
            .filter(name -> !namesInIrtTransport.contains(name))
            .toList();
        if (!missingObjectNames.isEmpty()) {
            log.info("Transport {} doesn't contain objects of the real transport {}: {}", transport.getTechnicalTransportId(), transport.getExternalId(), missingObjectNames);
            transport.setValid(false);
        }
    }

    public void initTransportsWithTheSameBatchId(Transport transport) {
        // No batch id means no siblings, and an empty list is set rather than null.
        if (transport.getBatchId() == null) {
            transport.setTransportsWithTheSameBatchId(new ArrayList<>());
            return;
        }
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
        transportSearchCriteria.setBatchId(transport.getBatchId());
        List<Transport> transportsWithTheSameBatchId = transportDao.searchByCriteria(transportSearchCriteria);
        // The batch search also returns this transport itself, so it is removed by id, leaving
        // only the other members of the batch.
        transportsWithTheSameBatchId.removeIf(candidate -> candidate.getId().equals(transport.getId()));
        transport.setTransportsWithTheSameBatchId(transportsWithTheSameBatchId);
    }

    /**
     * Creators and reviewers are stored by technical id; the names are looked up among the users
     * and clients of the organization, falling back to the technical id.
     */
    public void initUserDisplayedNames(List<Transport> transports, String organizationId) {
        if (CollectionUtils.isEmpty(transports)) {
            return;
        }
        Map<String, String> technicalIdToName = new HashMap<>();
        // putIfAbsent keeps the first name seen when the same technical id appears more than once
        // among the users and clients.
        for (AuthorizedUser user : userSearchService.getUsersAndClients(organizationId, false)) {
            technicalIdToName.putIfAbsent(user.getTechnicalId(), user.getName());
        }
        for (Transport transport : transports) {
            if (transport.getCreatedBy() != null) {
                // An id not found among the organization's users is shown as the raw technical id.
                // A null creator or reviewer leaves the displayed name untouched.
                transport.setCreatedByDisplayedName(technicalIdToName.getOrDefault(transport.getCreatedBy(), transport.getCreatedBy()));
            }
            if (transport.getAssignedReviewer() != null) {
                transport.setAssignedReviewerDisplayedName(technicalIdToName.getOrDefault(transport.getAssignedReviewer(), transport.getAssignedReviewer()));
            }
        }
    }

    /**
     * On PI landscapes a CTS root transport stands for its child transports: roots are removed from
     * the list when their children are in it, and otherwise get their child transports loaded.
     */
    public void filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(List<Transport> transports) {
        // The ids are collected once up front, so removing a root later doesn't change which
        // children count as present.
        Set<String> transportIdsInList = transports.stream().map(AbstractEntity::getId).collect(Collectors.toSet());
        List<Transport> rootsToRemove = new ArrayList<>();
        for (Transport transport : transports) {
            if (!TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                continue;
            }
            // One child-id query per CTS root. Roots without children are kept unchanged and get
            // no child list.
            List<String> childIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId());
            if (CollectionUtils.isEmpty(childIds)) {
                continue;
            }
            // Example: root R has children C1 and C2. If both are in the list, R is removed; if
            // only C1 is, R stays and gets C1 and C2 loaded as its child transports.
            if (transportIdsInList.containsAll(childIds)) {
                rootsToRemove.add(transport);
            } else {
                TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(transport.getOrganizationId());
                transportSearchCriteria.setTransportIds(childIds);
                transport.setCtsChildTransports(transportDao.searchByCriteria(transportSearchCriteria));
            }
        }
        // Removal happens after the loop so the list is not changed while it is being iterated.
        // The caller's list must be modifiable.
        transports.removeAll(rootsToRemove);
    }

    /**
     * A null or empty id list returns a new empty list without a query. Otherwise only the
     * organization and the ticket ids are put into the criteria.
     */
    private List<Ticket> searchTickets(List<String> ticketIds, String organizationId) {
        if (CollectionUtils.isEmpty(ticketIds)) {
            return new ArrayList<>();
        }
        return ticketDao.searchByCriteria(
            TicketSearchCriteria.builder(organizationId)
                .ticketIds(ticketIds)
                .build(),
            false
        );
    }
}
