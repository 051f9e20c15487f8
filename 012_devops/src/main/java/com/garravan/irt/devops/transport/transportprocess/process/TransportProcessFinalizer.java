/*
 * Finishes a transport process once its objects have been moved. It updates each result item's
 * status from the freshly reloaded target transport items and links transported objects and
 * transport configuration objects to the transport's tickets. It also copies tags to the target
 * objects and moves the transport to its next status. finishTransportProcess then merges every
 * error into one message, appends the progress logs to a compressed traces blob, saves the
 * transport's process info, publishes a completion event and always unregisters the process. The
 * caller sets the finalization stage and runs the status update before finishing; both finish
 * entry points can be invoked as Camel message handlers through their @Body and @Header
 * parameters.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TagServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.event.TransportProcessCompletedEvent;
import com.garravan.irt.devops.transport.transportprocess.domain.CauseOfSkipped;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.pro.simplequery.dto.TransportObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with no state of its own: all state lives in the TransportProcess passed in and
 * in the database reached through the injected DAOs and services.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class TransportProcessFinalizer {

    /**
     * Pattern for timestamps in traces: two-digit day, month, four-digit year, 24-hour time with
     * seconds, then the numeric time zone offset; FastDateFormat instances are thread-safe and can
     * be shared.
     */
    public static final FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");
    private static final int TRANSPORTS_CREATION_TIMEOUT_MIN = 5;

    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final TicketCreationService ticketCreationService;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final TagServiceFacade tagServiceFacade;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Registry of running processes: finishTransportProcessIfRegistered looks processes up in it
     * by request id, and finishTransportProcess removes them by transport.
     */
    private final TransportProcessManager transportProcessManager;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Runs in one transaction, so ticket links, tag links and the transport status change made
     * here commit or roll back together. Per-item failures are caught inside the loop and do not
     * roll back the other items.
     */
    @Transactional
    public void updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds(
            TransportProcess transportProcess
    ) {
        log.debug(
                "#updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds: transportProcessId={}",
                transportProcess.getStartTransportProcessRequest().getRequestId()
        );

        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();

        // The stage is marked before any work, so the process reports FINALIZATION while ticket
        // and tag linking run.
        transportProcess.setStage(TransportProcessStage.FINALIZATION);

        // syncResult is called before and after the per-item status updates, so the result
        // reflects both the state on entry and the statuses rewritten below.
        transportProcess.syncResult();

        Transport transport = startTransportProcessRequest.getTransport();

        // Item statuses are read from the database rather than from the in-memory request, because
        // import steps may have changed them since the process started.
        reloadTargetTransportItemsFromDb(transportProcess);

        // Indexes the request's target transport items by id, so each result item can find its
        // transport item in constant time.
        Map<String, TransportItem> targetTransportItems = Utils.buildMapFromList(
                startTransportProcessRequest.getTargetTransportItems(),
                AbstractEntity::getId,
                TransportItem::getSelf
        );

        // Source (or previous-version) tracked objects keyed by their id;
        // attachTagsToTargetObjects later reads their tags.
        Map<String, TrackedObject> idToSourceOrPrevTrackedObject = new HashMap<>();

        // Maps each target tracked object id to the id of the object whose tags it should inherit.
        // Only items whose transport item carries a non-blank tracked object id get an entry.
        Map<String, String> targetTrackedObjectIdToSourceOrPrevTrackedObjectId = new HashMap<>();

        // Each result item is handled on its own: an exception for one item marks only that item
        // FAILED and the loop moves on to the next.
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            try {
                // Without a transport item id the item cannot be matched to a target transport
                // item, so it is logged and skipped. It adds neither ticket links nor tag
                // mappings.
                if (objectTransportContext.getTransportItemId() == null) {
                    log.warn(
                            "Unexpected state: transport item id is not initialized for object transport context {}",
                            objectTransportContext
                    );
                    continue;
                }

                // If the id is not among the target items, get returns null and the status check
                // below throws. The catch block then records the item as FAILED.
                TransportItem targetTransportItem = targetTransportItems.get(objectTransportContext.getTransportItemId());

                // Translates item statuses: IMPORTED_SUCCESSFULLY and
                // SKIPPED_BECAUSE_ALREADY_EXIST both still link the object to tickets. Any other
                // item status leaves the context status untouched and links nothing.
                if (TransportItemStatus.IMPORTED_SUCCESSFULLY.equals(targetTransportItem.getStatus())) {
                    objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
                    attachObjectsToTicket(objectTransportContext, targetTransportItem, transport, batchMode);
                } else if (TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST.equals(targetTransportItem.getStatus())) {
                    objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
                    attachObjectsToTicket(objectTransportContext, targetTransportItem, transport, batchMode);
                } else if (TransportItemStatus.REVERTED.equals(targetTransportItem.getStatus())) {
                    // A reverted item that still points to a target tracked object has that object
                    // linked to tickets. One without a target object whose context says it was
                    // deleted from the target system has its source object unlinked from every
                    // ticket instead.
                    if (StringUtils.isNotBlank(targetTransportItem.getTrackedObjectId())) {
                        attachObjectsToTicket(objectTransportContext, targetTransportItem, transport, batchMode);
                    } else if (TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM.equals(objectTransportContext.getStatus())) {
                        //if target tracked object is null then we need to find and delete object links manually
                        detachDeletedObjectsFromTickets(objectTransportContext, transport, batchMode);
                    }
                    // REVERTED overwrites whatever status the context had, including the
                    // deleted-from-target status checked just above.
                    objectTransportContext.setStatus(TransportProcessStatus.REVERTED);
                }

                // Contexts handled by another transport add no tag mapping, because that other
                // transport owns the target object.
                if (objectTransportContext.getStatus() != TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT) {
                    // The previous version wins over the source object when both exist, so tags
                    // come from the object that was last on the target.
                    TrackedObject sourceOrPrevTrackedObject = objectTransportContext.getPrevTrackedObject() != null
                            ? objectTransportContext.getPrevTrackedObject()
                            : objectTransportContext.getSourceTrackedObject();

                    if (sourceOrPrevTrackedObject == null) {
                        log.debug("sourceOrPrevTrackedObject is null for objectTransportContext {}", objectTransportContext);
                        // Skipping here only drops the tag mapping; the status and ticket links
                        // set above stay.
                        continue;
                    }

                    idToSourceOrPrevTrackedObject.put(sourceOrPrevTrackedObject.getId(), sourceOrPrevTrackedObject);

                    // The source object is recorded even when no target id exists, but a tag
                    // mapping needs a target id to link tags to.
                    if (StringUtils.isNotBlank(targetTransportItem.getTrackedObjectId())) {
                        targetTrackedObjectIdToSourceOrPrevTrackedObjectId.put(
                                targetTransportItem.getTrackedObjectId(),
                                sourceOrPrevTrackedObject.getId()
                        );
                    }
                }
            } catch (Exception ex) {
                // Recording the exception message on the context lets
                // enrichWithConsolidatedErrorInformationIfNeeds later number it in the process
                // error message.
                log.error("updateStatusOfTransportItemsAndAttachTransportedObjectVersionsToTicketIfNeeds error: ", ex);
                objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
            }
        }

        // Runs after the loop, so it sees the item statuses reloaded from the database rather than
        // the in-memory originals.
        moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(transportProcess);

        // File and CTS transports also have their own transport tracked object, which is linked to
        // the tickets separately from the per-item objects.
        attachFileTransportTrackedObjectsToTicketsForPiCtsOrFileTransports(
                transport,
                startTransportProcessRequest.getTargetLandscapeItem(),
                batchMode
        );

        // Tags are applied only after all items are processed, so the source objects can be loaded
        // and searched in one batch rather than per item.
        attachTagsToTargetObjects(
                transport,
                idToSourceOrPrevTrackedObject,
                targetTrackedObjectIdToSourceOrPrevTrackedObjectId,
                batchMode
        );

        // The final status transition comes after linking and tagging, using the user who started
        // the process.
        transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(
                transport,
                startTransportProcessRequest.getCreatorUserName(),
                startTransportProcessRequest.getCreatorUserTechnicalId()
        );

        // Synced again so the per-item statuses and error messages set in the loop reach the
        // process result.
        transportProcess.syncResult();
    }

    /**
     * Stage setter called on its own by the caller, so the completed stage can be set separately
     * from finishing and unregistering.
     */
    public void setCompletedStageForTransportProcess(TransportProcess transportProcess) {
        transportProcess.setStage(TransportProcessStage.TRANSPORT_PROCESS_COMPLETED);
    }

    /**
     * Runs in a new transaction that is independent of any caller's transaction. A request id with
     * no registered process does nothing and throws nothing.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTransportProcessIfRegistered(
            @Body String requestId,
            @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishTransportProcessIfRegistered: requestId={}, errorMessage={}", requestId, errorMessage);
        transportProcessManager.getTransportProcess(requestId).ifPresent(
                transportProcess -> finishTransportProcess(transportProcess, errorMessage)
        );
    }

    /**
     * REQUIRES_NEW keeps this bookkeeping out of any failed outer transaction. The finally block
     * syncs the result and unregisters the process even when finishing or event publishing throws.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTransportProcess(
            @Body TransportProcess transportProcess,
            @Header("errorMessage") String errorMessage
    ) {
        log.debug("#finishTransportProcess: transportProcess={}, errorMessage={}", transportProcess, errorMessage);

        try {
            transportProcess.finish();
            // Must run after finish() and before saving, because saveTransportTracesAndProcessInfo
            // stores the consolidated error message and the causes of skipped computed here.
            enrichWithConsolidatedErrorInformationIfNeeds(transportProcess, errorMessage);

            // Errors while saving are logged as warnings and not rethrown, so the completion event
            // below is still published.
            saveTransportTracesAndProcessInfo(transportProcess);

            applicationEventPublisher.publishEvent(new TransportProcessCompletedEvent(
                    transportProcess.getType(),
                    transportProcess.getStartTransportProcessRequest().getTransport(),
                    transportProcess.getStartTransportProcessRequest().getReplicationProcessId(),
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId()
            ));
        } finally {
            // Unregistering by transport frees the registry entry, so a later process for the same
            // transport can be registered.
            transportProcess.syncResult();
            transportProcessManager.unregisterTransportProcess(
                    transportProcess.getStartTransportProcessRequest().getTransport()
            );
        }
    }

    /**
     * allMatch is true for an empty list, so a transport without target items also counts as fully
     * imported or skipped. The move happens only for IMPORT processes, not for other process
     * types.
     */
    private void moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean transportHasOnlyImportedOrSkippedStatuses = startTransportProcessRequest
                .getTargetTransportItems()
                .stream()
                .map(TransportItem::getStatus)
                .allMatch(TransportItemStatus::isImportedOrSkipped);

        if (transportHasOnlyImportedOrSkippedStatuses
                && startTransportProcessRequest.getTransportProcessType() == TransportProcessType.IMPORT) {
            transportStatusTransitionService.moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(
                    startTransportProcessRequest.getTransport(),
                    startTransportProcessRequest.getTargetLandscapeItem(),
                    startTransportProcessRequest.getCreatorUserName()
            );
        }
    }

    /**
     * Transports with no type, or a type that is neither CTS nor file transport, return at once.
     * CTS_CHILD transports also look up their root transport's object.
     */
    private void attachFileTransportTrackedObjectsToTicketsForPiCtsOrFileTransports(
            Transport transport,
            LandscapeItem targetLandscapeItem,
            boolean batchMode
    ) {
        if (transport.getTransportType() == null || !transport.getTransportType().isCtsOrFileTransport()) {
            return;
        }

        // The transport object is searched on the target landscape item's agent and only in its
        // latest version.
        List<TrackedObject> transportTrackedObjects = searchPiTransportTrackedObjects(
                transport,
                targetLandscapeItem.getAgentId(),
                batchMode
        );

        if (TransportType.CTS_CHILD.equals(transport.getTransportType())) {
            Transport ctsRootTransport = transport.getRootTransport();
            transportTrackedObjects.addAll(
                    searchPiTransportTrackedObjects(ctsRootTransport, targetLandscapeItem.getAgentId(), batchMode)
            );
        }

        // Returns early when nothing was found, which saves one linking call per ticket.
        if (transportTrackedObjects.isEmpty()) {
            return;
        }

        // Every ticket of the transport gets the same objects. Ticket status and license
        // validation are off, because the link is a by-product of a finished transport and not a
        // user request.
        for (Ticket ticket : transport.getTickets()) {
            ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                    AttachTrackedObjectsRequest.builder()
                            .organizationId(transport.getOrganizationId())
                            .ticketId(ticket.getId())
                            .trackedObjectIds(Utils.getValuesList(transportTrackedObjects, AbstractEntity::getId))
                            .validateTicketStatus(false)
                            .validateObjectLicense(false)
                            .useLatestVersions(true)
                            .addAllRelatedTpmTrackedObjectsIfRequired(false)
                            .build(),
                    batchMode
            );
        }
    }

    /**
     * Replaces entries in the transport's item list with database copies by id. Items with no
     * database copy keep their in-memory object, and the list keeps its order.
     */
    private void reloadTargetTransportItemsFromDb(TransportProcess transportProcess) {
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        List<String> targetTransportItemIds = transportProcess.getStartTransportProcessRequest()
                .getTargetTransportItems()
                .stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        Map<String, TransportItem> targetTransportItemsLoadedFromDb = transportDao
                .getTransportItemsByIds(
                        targetTransportItemIds,
                        transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession()
                )
                .stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        transport.setTransportItems(
                transport
                        .getTransportItems()
                        .stream()
                        .map(transportItem -> {
                            if (targetTransportItemsLoadedFromDb.containsKey(transportItem.getId())) {
                                return targetTransportItemsLoadedFromDb.get(transportItem.getId());
                            } else {
                                return transportItem;
                            }
                        })
                        .collect(Collectors.toList())
        );
    }

    /**
     * Links the target object to each ticket of the transport that already contains the source
     * object, matched on agent id and object name. The per-ticket name index is rebuilt on every
     * call, that is once per result item.
     */
    private void attachObjectsToTicket(
            ObjectTransportContext resultItem,
            TransportItem transportItem,
            Transport transport,
            boolean batchMode
    ) {
        // Ticket id → agent id → names of the tracked objects already on that ticket. For file
        // transport object types the names of their XI references are added too.
        Map<String, Map<String, Set<String>>> ticketIdToAgentIdToObjectNamesSetMapMap = new HashMap<>();
        for (Ticket ticket : transport.getTickets()) {
            List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.getTrackedObjectsByTicketId(
                    ticket.getId(),
                    transport.getOrganizationId()
            );

            Map<String, Set<String>> agentIdToObjectNamesSetMap = new HashMap<>();
            for (TrackedObject trackedObject : trackedObjects) {
                if (!agentIdToObjectNamesSetMap.containsKey(trackedObject.getAgentId())) {
                    agentIdToObjectNamesSetMap.put(trackedObject.getAgentId(), new HashSet<>());
                }

                agentIdToObjectNamesSetMap.get(trackedObject.getAgentId()).add(trackedObject.getName());

                // Adding XI reference names makes an object count as present on a ticket when it
                // is only referenced by a file transport object linked there.
                if (TrackedObjectType.getFileTransportObjectTypes().contains(trackedObject.getObjectType())) {
                    for (XiReferenceMetadata xiReferenceMetadata : trackedObject
                            .getDeserializedAdditionalData()
                            .getXiReferenceMetadataList()) {
                        agentIdToObjectNamesSetMap.get(trackedObject.getAgentId()).add(xiReferenceMetadata.getName());
                    }
                }
            }

            ticketIdToAgentIdToObjectNamesSetMapMap.put(ticket.getId(), agentIdToObjectNamesSetMap);
        }

        for (Ticket ticket : transport.getTickets()) {
            Map<String, Set<String>> agentIdToObjectNamesSetMap = ticketIdToAgentIdToObjectNamesSetMapMap.get(ticket.getId());

            // Example: a ticket holding object "OrderFlow" on agent A matches a result item with
            // source agent A and name "OrderFlow". A ticket that holds "OrderFlow" only on agent B
            // does not.
            if (agentIdToObjectNamesSetMap.containsKey(resultItem.getSourceAgentId()) &&
                    agentIdToObjectNamesSetMap.get(resultItem.getSourceAgentId()).contains(resultItem.getSourceTrackedObjectName())) {
                List<TrackedObject> transportConfigurationTrackedObjects = searchTransportConfigurationTrackedObjects(
                        resultItem,
                        transport,
                        batchMode
                );

                List<String> trackedObjectIdsToAttachToTicket = Utils.getValuesList(
                        transportConfigurationTrackedObjects,
                        AbstractEntity::getId
                );

                // The target tracked object is linked together with any transport configuration
                // objects found for it.
                trackedObjectIdsToAttachToTicket.add(transportItem.getTrackedObjectId());

                ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                        AttachTrackedObjectsRequest.builder()
                                .organizationId(transport.getOrganizationId())
                                .ticketId(ticket.getId())
                                .trackedObjectIds(trackedObjectIdsToAttachToTicket)
                                .objectsToAttachAreFromTargetTransportItems(true)
                                .validateTicketStatus(false)
                                .validateObjectLicense(false)
                                .useLatestVersions(
                                        !Platform.PRO.equals(transport.getLandscape().getPlatform()) ||
                                                transport.getLandscape().isUseIntegratedTransportManagement()
                                )
                                .addAllRelatedTpmTrackedObjectsIfRequired(false)
                                .build(),
                        batchMode
                );
            }
        }
    }

    /**
     * Unlinks the source tracked object from every ticket of the transport. Used when a reverted
     * item has no target object left to link.
     */
    private void detachDeletedObjectsFromTickets(
            ObjectTransportContext resultItem,
            Transport transport,
            boolean batchMode
    ) {
        for (Ticket ticket : transport.getTickets()) {
            ticketTrackedObjectsLinkingService.detachTrackedObjects(
                    ticket.getId(),
                    Collections.singletonList(resultItem.getSourceTrackedObject().getId()),
                    transport.getOrganizationId(),
                    false,
                    batchMode
            );
        }
    }

    /**
     * Configuration objects are looked up on the source agent, latest versions only, by a derived
     * name.
     */
    private List<TrackedObject> searchTransportConfigurationTrackedObjects(
            ObjectTransportContext resultItem,
            Transport transport,
            boolean batchMode
    ) {
        // Example: landscape "DEV" and source object "OrderFlow" give the name "DEV - OrderFlow".
        String transportConfigurationTrackedObjectName = String.format(
                "%s - %s",
                transport.getLandscape().getName(),
                resultItem.getSourceTrackedObjectName()
        );

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria
                .builder(transport.getOrganizationId())
                .agentId(resultItem.getSourceAgentId())
                .isLastObjects(true)
                .objectNames(Collections.singletonList(transportConfigurationTrackedObjectName))
                .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Searches the transport's own tracked object by a name built from the transport's external
     * id, limited to the given agent and to latest versions.
     */
    private List<TrackedObject> searchPiTransportTrackedObjects(Transport transport, String agentId, boolean batchMode) {
        String transportTrackedObjectName = TransportObject.buildTransportObjectName(transport.getExternalId(), true);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria
                .builder(transport.getOrganizationId())
                .agentId(agentId)
                .isLastObjects(true)
                .objectNames(Collections.singletonList(transportTrackedObjectName))
                .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Each target object receives the non-technical tags of its source or previous object plus the
     * tags of every successor landscape. The links are made on the target object's group, not on
     * the object itself.
     */
    private void attachTagsToTargetObjects(
            Transport transport,
            Map<String, TrackedObject> idToSourceOrPrevTrackedObject,
            Map<String, String> targetTrackedObjectIdToSourceOrPrevTrackedObjectId,
            boolean batchMode
    ) {
        Landscape landscapeWithSuccessors = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
                transport.getLandscapeId(),
                transport.getOrganizationId(),
                false,
                batchMode
        );

        // One tag id per successor landscape, taken from that successor's source landscape item.
        List<String> successorLandscapeTagIds = landscapeWithSuccessors.getSuccessors()
                .stream()
                .map(successorLandscape -> successorLandscape.getSourceLandscapeItem().getTagId())
                .collect(Collectors.toList());

        // Loads tags onto the source objects in one call; getTags below reads these loaded tags.
        trackedObjectModelInitializationService.initTags(
                new ArrayList<>(idToSourceOrPrevTrackedObject.values()),
                transport.getOrganizationId(),
                batchMode
        );

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(targetTrackedObjectIdToSourceOrPrevTrackedObjectId.keySet()));
        // Loads all target objects by id in one query. Any id the search does not return gets no
        // tags.
        List<TrackedObject> targetTrackedObjects = trackedObjectSearchService.searchByCriteria(
                trackedObjectSearchCriteria,
                false,
                batchMode
        );

        for (TrackedObject targetTrackedObject : targetTrackedObjects) {
            String sourceOrPrevTrackedObjectId = targetTrackedObjectIdToSourceOrPrevTrackedObjectId.get(targetTrackedObject.getId());
            TrackedObject sourceOrPrevTrackedObject = idToSourceOrPrevTrackedObject.get(sourceOrPrevTrackedObjectId);

            // Technical tags are excluded, so only the tags a user can see move to the target.
            List<Tag> tags = sourceOrPrevTrackedObject.getTags()
                    .stream()
                    .filter(tag -> !tag.isTechnical())
                    .collect(Collectors.toList());

            List<String> tagIds = Utils.getValuesList(tags, AbstractEntity::getId);

            // Successor landscape tags are added to every target object, even when its source
            // object has no tags of its own.
            tagIds.addAll(successorLandscapeTagIds);

            // Skips the service call only when the source has no non-technical tags and there are
            // no successor landscapes.
            if (CollectionUtils.isNotEmpty(tagIds)) {
                tagServiceFacade.addLinksBetweenTagsAndTrackedObjectGroups(
                        tagIds,
                        Collections.singletonList(targetTrackedObject.getGroupId()),
                        transport.getOrganizationId(),
                        batchMode
                );
            }
        }
    }

    /**
     * Traces are written only when there are progress logs, but the import info, error message and
     * suppressible validations are always updated. Any exception is logged and swallowed, so a
     * trace failure never fails the finish.
     */
    private void saveTransportTracesAndProcessInfo(TransportProcess transportProcess) {
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        try {
            if (!transportProcess.getProgressLogs().isEmpty()) {
                StringBuilder tracesPayload = new StringBuilder();
                // Progress log lines are joined with newlines, and the consolidated error message,
                // if any, is added after them.
                tracesPayload.append(StringUtils.join(transportProcess.getProgressLogs(), "\n"));
                if (StringUtils.isNotEmpty(transportProcess.getErrorMessage())) {
                    tracesPayload.append(transportProcess.getErrorMessage()).append("\n");
                }

                // A transport with an existing trace id has new traces appended to the stored
                // blob. One without gets a new blob whose id is recorded on the transport.
                if (transport.getDeserializedAdditionalData().getTraceId() != null) {
                    BlobStoreEntry transportTracesEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                            transport.getDeserializedAdditionalData().getTraceId(),
                            transport.getOrganizationId(),
                            batchMode
                    );

                    // The stored payload is compressed; it is decompressed before reading and
                    // compressed again after the new text is added.
                    transportTracesEntry.decompress();

                    // A blank line, a line of dashes and another blank line separate the traces of
                    // each process run on the same transport.
                    String updatedPayload = new String(
                            transportTracesEntry.getPayload(),
                            StandardCharsets.UTF_8
                    ) + "\n\n----------------------------------------------------------------------------------------------------\n\n"
                            + tracesPayload;

                    transportTracesEntry.setPayload(updatedPayload.getBytes(StandardCharsets.UTF_8));
                    transportTracesEntry.compress();

                    blobStoreEntryDao.update(transportTracesEntry, batchMode);
                } else {
                    BlobStoreEntry transportTracesEntry = createTransportTracesBlobStoreEntry(
                            transport,
                            tracesPayload.toString().getBytes(StandardCharsets.UTF_8)
                    );

                    // The trace id is set before the transport is saved by transportDao.update
                    // further down, so the new blob is linked in the same method call.
                    transport.getDeserializedAdditionalData().setTraceId(transportTracesEntry.getId());

                    blobStoreEntryDao.insert(transportTracesEntry, batchMode);
                }
            }

            transport.updateImportProcessInfoOnImportFinish(
                    transportProcess.getStartTransportProcessRequest().isRollback()
            );
            transport.getDeserializedAdditionalData().setTransportProcessErrorMessage(
                    transportProcess.getErrorMessage()
            );
            // Stores only the descriptions of causes marked as suppressible, taken from the set
            // built by enrichWithConsolidatedErrorInformationIfNeeds.
            transport.getDeserializedAdditionalData().setValidationsThatCanBeSuppressed(
                    transportProcess.getCausesOfSkipped()
                            .stream()
                            .filter(CauseOfSkipped::isCanBeSuppressed)
                            .map(CauseOfSkipped::getDescription)
                            .toList()
            );
            // Additional data is serialized after all changes to it above, so the update writes
            // them all.
            transport.serializeAdditionalData();
            transportDao.update(transport, batchMode);
        } catch (Exception ex) {
            log.warn("Couldn't save traces for transport " + transport.getTechnicalTransportId(), ex);
        }
    }

    /**
     * Builds a new TRANSPORT_TRACES entry with compressed payload, named after the transport's
     * technical id with a "-traces" suffix and a txt extension. The caller is responsible for
     * inserting it.
     */
    private BlobStoreEntry createTransportTracesBlobStoreEntry(Transport transport, byte[] payload) throws IOException {
        BlobStoreEntry transportTracesEntry = new BlobStoreEntry();
        transportTracesEntry.setOrganizationId(transport.getOrganizationId());
        transportTracesEntry.setEntryType(BlobStoreEntryType.TRANSPORT_TRACES);
        transportTracesEntry.setCreatedBy("SYSTEM");
        transportTracesEntry.setCreationDate(new Date());
        transportTracesEntry.setPayload(payload);
        transportTracesEntry.compress();
        transportTracesEntry.getDeserializedAdditionalData().setName(transport.getTechnicalTransportId() + "-traces");
        transportTracesEntry.getDeserializedAdditionalData().setExtension("txt");
        transportTracesEntry.serializeAdditionalData();

        return transportTracesEntry;
    }

    /**
     * Builds one error message in this order: the error passed in, the B2B transport warning, then
     * one numbered line per result item with an error. It also collects the causes of skipped
     * items.
     */
    private void enrichWithConsolidatedErrorInformationIfNeeds(TransportProcess transportProcess, String errorMessage) {
        StringBuilder consolidatedErrorMessageBuilder = new StringBuilder();

        if (errorMessage != null) {
            consolidatedErrorMessageBuilder.append(errorMessage).append("\n");
        }

        if (transportProcess.getB2bTransportWarningMessage() != null) {
            consolidatedErrorMessageBuilder.append(transportProcess.getB2bTransportWarningMessage()).append("\n");
        }

        int errorNumber = 1;
        // A LinkedHashSet keeps causes in the order first seen and drops repeats shared by several
        // items.
        Set<CauseOfSkipped> causesOfSkipped = new LinkedHashSet<>();
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            // Causes are collected only from items whose final status is SKIPPED; causes on items
            // with other statuses are ignored.
            if (objectTransportContext.getStatus() == TransportProcessStatus.SKIPPED
                    && !objectTransportContext.getCausesOfSkipped().isEmpty()) {
                causesOfSkipped.addAll(objectTransportContext.getCausesOfSkipped());
            }
            if (objectTransportContext.getErrorMessage() == null) {
                continue;
            }

            // Only items with errors are numbered. Example: items A with "timeout", B with no
            // error and C with "- x" give "1. A: timeout" and "2. C:" followed by "- x" on a new
            // line; a leading "- " marks a list, so it starts on its own line.
            consolidatedErrorMessageBuilder.append(
                    String.format(
                            "%d. %s:%s%s%n",
                            errorNumber,
                            objectTransportContext.getSourceTrackedObjectDisplayedName(),
                            objectTransportContext.getErrorMessage().startsWith("- ") ? "\n" : " ",
                            objectTransportContext.getErrorMessage()
                    )
            );
            errorNumber++;
        }

        String consolidatedErrorMessage = consolidatedErrorMessageBuilder.toString();

        // A message with no content, or only whitespace, is stored as null rather than an empty
        // string.
        transportProcess.setErrorMessage(StringUtils.defaultIfBlank(consolidatedErrorMessage, null));
        transportProcess.setCausesOfSkipped(causesOfSkipped);
    }
}
