/*
 * Reads transports for one organization and enriches them for display and for deciding what the
 * current user may do next. Lookups by id go through the transport DAO and then collect the
 * transport's tickets, group siblings, landscape, CTS parent or children and user names. List
 * queries first optionally narrow transports to those linked to tickets matching a ticket search.
 * They then load by criteria, drop transports whose landscape the current user cannot work with,
 * and filter by status-specific rules using reviewer and executor emails. Every returned list is
 * finished by the same ticket, CTS-root and user-name initialization.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.filter.TransportFilter;
import com.garravan.irt.common.dto.request.TransportFilterRequest;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.rest.response.GetTransportsByFilterResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

/**
 * Spring service whose final fields are constructor-injected through the Lombok-generated
 * constructor; it holds no other state, so calls share nothing between requests.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportSearchService {

    private final LandscapeDao landscapeDao;
    private final TransportDao transportDao;
    private final TicketDao ticketDao;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final UserSearchService userSearchService;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketSearchService ticketSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportModelInitializationService transportModelInitializationService;

    /**
     * Resolves a transport by either its id or its technical id within the organization and turns
     * a null DAO result into ObjectNotFoundException, so callers never receive null.
     */
    public Transport findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(String idOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = transportDao.getTransportByIdOrTechnicalId(idOrTechnicalId, organizationId, batchMode);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Cannot find Transport by %s", idOrTechnicalId));
        }
        return transport;
    }

    /**
     * Convenience overload that loads the full transport detail with completingTransport set to
     * false.
     */
    public Transport getTransportByIdWithLinks(String id, String organizationId) {
        log.debug("#getTransportByIdWithLinks: id={}, organizationId={}", id, organizationId);
        return getTransportByIdWithLinks(id, organizationId, false);
    }

    public Transport getTransportByIdWithLinks(String id, String organizationId, boolean completingTransport) {
        log.debug("#getTransportByIdWithLinks: id={}, organizationId={}, completingTransport={}", id, organizationId, completingTransport);
        boolean batchMode = false;
        // The transport must exist before any enrichment runs; a missing id throws
        // ObjectNotFoundException here and nothing else is loaded.
        Transport transport = findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(id, organizationId, false);
        this.transportModelInitializationService.initTickets(transport);
        if (CollectionUtils.isNotEmpty(transport.getTickets())) {
            // Last testing template runs are initialized only when the transport has at least one
            // ticket.
            this.ticketModelInitializationService.initLastTestingTemplateRun(transport.getTickets(), false);
        }

        if (transport.getGroupId() != null) {
            TransportSearchCriteria transportsWithTheSameGroupIdSearchCriteria = new TransportSearchCriteria(organizationId);
            transportsWithTheSameGroupIdSearchCriteria.setGroupId(transport.getGroupId());
            List<Transport> transportsWithTheSameGroupId = transportDao.searchByCriteria(transportsWithTheSameGroupIdSearchCriteria);
            // CollectionUtils.filter removes in place every element failing the predicate, so the
            // transport itself is dropped from its own group list and only siblings remain.
            CollectionUtils.filter(transportsWithTheSameGroupId, candidate -> !transport.getId().equals(candidate.getId()));
            transport.setTransportsWithTheSameGroupId(transportsWithTheSameGroupId);
        }
        Landscape landscape = this.landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
                transport.getLandscapeId(),
                organizationId,
                false,
                false
        );
        // Landscape is trimmed before being attached so the transport carries only the directly
        // adjacent successor and predecessor levels.
        landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        transport.setLandscape(landscape);
        TransportType transportType = transport.getTransportType();
        // A PRO CTS root is handled through its children: each child gets the root's ticket list
        // and has its dependent objects initialized instead of the root. If the root has no child
        // ids, no dependent objects are initialized at all.
        if (Platform.PRO.equals(landscape.getPlatform()) && TransportType.CTS_ROOT.equals(transportType)) {
            List<String> ctsChildTransportIds = transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), false);
            if (CollectionUtils.isNotEmpty(ctsChildTransportIds)) {
                TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
                transportSearchCriteria.setTransportIds(ctsChildTransportIds);
                transport.setCtsChildTransports(transportDao.searchByCriteria(transportSearchCriteria, false));
                for (Transport ctsTransportRequestItem : transport.getCtsChildTransports()) {
                    // Children receive the same ticket list instance as the root, so changes to it
                    // through one transport are seen by all of them.
                    ctsTransportRequestItem.setTickets(transport.getTickets());
                    this.transportModelInitializationService.initDependentObjectsForTransportItems(ctsTransportRequestItem, organizationId, completingTransport);
                }
            }
        } else {
            this.transportModelInitializationService.initDependentObjectsForTransportItems(transport, organizationId, completingTransport);
            // Operator precedence makes this PRO and (CTS_CHILD or (FILE and not integrated
            // transport management)); for example, a PRO FILE transport on a landscape using
            // integrated management skips the tracked-object check.
            if (
                    Platform.PRO.equals(landscape.getPlatform()) &&
                            (TransportType.CTS_CHILD.equals(transportType) || TransportType.FILE.equals(transportType) && !landscape.isUseIntegratedTransportManagement())
            ) {
                this.transportModelInitializationService.checkIfAllTrackedObjectsRelatedToTheRealTransportWereAddedToIrtTransport(transport, organizationId);
                if (TransportType.CTS_CHILD.equals(transportType)) {
                    // Only CTS children look up their root, so PRO FILE transports pass the
                    // tracked-object check without a root attached.
                    transport.setRootTransport(transportDao.selectCtsRootTransportByChildId(transport.getId(), false));
                }
            }
        }
        // Batch siblings and user display names are filled in for every branch above, after the
        // landscape-specific work is done.
        this.transportModelInitializationService.initTransportsWithTheSameBatchId(transport);
        this.transportModelInitializationService.initUserDisplayedNames(
                List.of(transport), organizationId
        );
        return transport;
    }

    public GetTransportsByFilterResponse retrieveTransportsByFilter(
            TransportFilterRequest transportFilterRequest,
            String organizationId,
            boolean batchMode
    ) {
        log.debug(
                "#retrieveTransportsByFilter: transportFilterRequest={}, organizationId={}, batchMode={}",
                transportFilterRequest,
                organizationId,
                batchMode
        );
        // Converts the request into a filter and validates sort column names before any database
        // query runs.
        TransportFilter transportFilter = TransportFilterRequest.toTransportFilter(transportFilterRequest, organizationId);
        transportFilter.validateSortEntitiesColumnNames();
        // Collectors.toMap throws IllegalStateException if two users share a technical id, so the
        // whole filter request fails in that case.
        Map<String, String> userTechnicalIdToUserName = userSearchService.getUsersAndClients(organizationId, batchMode)
                .stream()
                .collect(Collectors.toMap(AuthorizedUser::getTechnicalId, AuthorizedUser::getName));
        // Passes the technical id to name map to the filter before the list and count queries,
        // which both run on the same filter object.
        transportFilter.wrapTransportParams(userTechnicalIdToUserName);
        List<Transport> transports = this.transportDao.selectTransportsByFilter(transportFilter, batchMode);
        // The count comes from a separate DAO call with the same filter, so it is returned
        // alongside the list rather than derived from its size.
        Integer countOfFilteredTransports = this.transportDao.selectCountOfFilteredTransports(transportFilter, batchMode);
        this.transportModelInitializationService.initUserDisplayedNames(transports, organizationId);
        return new GetTransportsByFilterResponse(countOfFilteredTransports, transports);
    }

    public List<Transport> searchByCriteria(String organizationId) {
        // Unfiltered organization-wide search: no ticket criteria means no ticket-based narrowing.
        return searchByCriteria(new TransportSearchCriteria(organizationId), null);
    }

    public List<Transport> searchByCriteria(
            TransportSearchCriteria transportSearchCriteria,
            TicketSearchCriteria ticketSearchCriteria
    ) {
        log.debug("#getTransports: transportSearchCriteria={}, ticketSearchCriteria={}", transportSearchCriteria, ticketSearchCriteria);
        boolean batchMode = false;
        // When ticket criteria are given, only transports linked to matching tickets are kept; no
        // matches returns an empty list without querying transports.
        if (ticketSearchCriteria != null) {
            List<String> transportIds = resolveTransportIdsFilterByTicketSearchCriteria(
                    ticketSearchCriteria,
                    false
            );
            if (transportIds.isEmpty()) {
                return new ArrayList<>();
            }
            // toBuilder produces a new criteria object, so the caller's criteria is not changed by
            // the added transport ids.
            transportSearchCriteria = transportSearchCriteria.toBuilder()
                    .transportIds(transportIds)
                    .build();
        }
        List<Transport> transports = this.transportDao.searchByCriteria(transportSearchCriteria, false);
        initAdditionalInformationForTransports(transports, transportSearchCriteria.getOrganizationId());
        return transports;
    }

    public List<Transport> getTransportsThatRequireApprovalFromCurrentUser(
            TicketSearchCriteria ticketSearchCriteria,
            String currentUserEmail,
            String organizationId
    ) {
        log.debug(
                "#getTransportsThatRequireApprovalFromCurrentUser: ticketSearchCriteria={}, currentUserEmail={}, organizationId={}",
                ticketSearchCriteria,
                currentUserEmail,
                organizationId
        );
        boolean batchMode = false;
        // Only WAITING_FOR_APPROVAL transports can require an approval, so the status restriction
        // is applied in the query itself.
        TransportSearchCriteria transportSearchCriteria = TransportSearchCriteria.builder(organizationId)
                .transportStatuses(Collections.singleton(TransportStatus.WAITING_FOR_APPROVAL))
                .build();

        if (ticketSearchCriteria != null) {
            List<String> transportIds = resolveTransportIdsFilterByTicketSearchCriteria(
                    ticketSearchCriteria,
                    false
            );
            if (transportIds.isEmpty()) {
                return new ArrayList<>();
            }
            // The criteria here was built locally, so setting ids directly affects no caller
            // object.
            transportSearchCriteria.setTransportIds(transportIds);
        }
        List<Transport> transportsWithStatusWaitingForApproval = this.transportDao.searchByCriteria(transportSearchCriteria, false);
        // Landscape access is checked before the reviewer check, so a listed reviewer without
        // access to the landscape still gets nothing.
        transportsWithStatusWaitingForApproval = filterTransportsThatCanBeManagedByCurrentUser(transportsWithStatusWaitingForApproval);
        List<Transport> transportsThatRequireApprovalFromCurrentUser = filterTransportsThatRequireApprovalByCurrentUser(
                transportsWithStatusWaitingForApproval, currentUserEmail
        );
        initAdditionalInformationForTransports(transportsThatRequireApprovalFromCurrentUser, organizationId);
        return transportsThatRequireApprovalFromCurrentUser;
    }

    public List<Transport> getTransportsThatHaveNextActionAvailableForCurrentUser(
            TicketSearchCriteria ticketSearchCriteria,
            String currentUserEmail,
            String organizationId
    ) {
        log.debug(
                "#getTransportsThatHaveNextActionAvailableForCurrentUser: ticketSearchCriteria={}, String currentUserEmail={}, organizationId={}",
                ticketSearchCriteria,
                currentUserEmail,
                organizationId
        );
        boolean batchMode = false;
        // Loads active transports in the four statuses that can offer the user an action: created,
        // waiting for approval, in progress and imported.
        TransportSearchCriteria transportSearchCriteria = TransportSearchCriteria.builder(organizationId)
                .transportStatuses(
                        SetUtils.hashSet(
                                TransportStatus.WAITING_FOR_APPROVAL,
                                TransportStatus.IN_PROGRESS,
                                TransportStatus.IMPORTED,
                                TransportStatus.CREATED
                        )
                )
                .active(true)
                .build();
        if (ticketSearchCriteria != null) {
            List<String> transportIds = resolveTransportIdsFilterByTicketSearchCriteria(
                    ticketSearchCriteria,
                    false
            );
            if (transportIds.isEmpty()) {
                return new ArrayList<>();
            }
            transportSearchCriteria.setTransportIds(transportIds);
        }
        List<Transport> transports = this.transportDao.searchByCriteria(transportSearchCriteria, false);
        transports = filterTransportsThatCanBeManagedByCurrentUser(transports);
        // Groups the accessible transports by status so each status bucket can be run through its
        // own rule below.
        Map<TransportStatus, List<Transport>> transportStatusToTransportsMap = Utils.buildMultiValueMapFromListRemovingDuplicates(
                transports,
                Transport::getStatus,
                Transport::getSelf
        );
        // CREATED transports count only when the current user created them.
        List<Transport> transportsThatCreatedByCurrentUser = filterTransportsThatCreatedByCurrentUser(
                transportStatusToTransportsMap.getOrDefault(TransportStatus.CREATED, new ArrayList<>()),
                currentUserEmail
        );
        List<Transport> transportsThatRequireApprovalFromCurrentUser = filterTransportsThatRequireApprovalByCurrentUser(
                transportStatusToTransportsMap.getOrDefault(TransportStatus.WAITING_FOR_APPROVAL, new ArrayList<>()),
                currentUserEmail
        );
        List<Transport> transportsThatAreInProgressOrImported = new ArrayList<>();
        transportsThatAreInProgressOrImported.addAll(transportStatusToTransportsMap.getOrDefault(TransportStatus.IN_PROGRESS, new ArrayList<>()));
        transportsThatAreInProgressOrImported.addAll(transportStatusToTransportsMap.getOrDefault(TransportStatus.IMPORTED, new ArrayList<>()));
        // IN_PROGRESS and IMPORTED transports share one rule: the user must be able to import,
        // roll back or complete them.
        List<Transport> transportsThatCanBeImportedByCurrentUser = filterTransportsThatCanBeImportedOrRolledBackOrCompletedByCurrentUser(
                transportsThatAreInProgressOrImported, currentUserEmail
        );
        // Result order is created first, then awaiting approval, then importable, rolled back or
        // completed transports.
        List<Transport> filteredTransports = new ArrayList<>(transportsThatCreatedByCurrentUser);
        filteredTransports.addAll(transportsThatRequireApprovalFromCurrentUser);
        filteredTransports.addAll(transportsThatCanBeImportedByCurrentUser);
        initAdditionalInformationForTransports(filteredTransports, organizationId);
        return filteredTransports;
    }

    private List<Transport> filterTransportsThatCreatedByCurrentUser(
            List<Transport> transports,
            String currentUserEmail
    ) {
        // Compares the creator with the email by calling equals on getCreatedBy, so every
        // transport passed in is expected to have a creator.
        return transports.stream()
                .filter(transport -> transport.getCreatedBy().equals(currentUserEmail))
                .collect(Collectors.toList());
    }

    /**
     * Fetches all referenced landscapes in one query, then asks the access validator per
     * transport. The organization id comes from the user service, not from the caller.
     */
    private List<Transport> filterTransportsThatCanBeManagedByCurrentUser(List<Transport> transports) {
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(userSearchService.retrieveOrganizationId());
        landscapeSearchCriteria.setLandscapeIds(transports.stream().map(Transport::getLandscapeId).toList());
        Map<String, Landscape> landscapeMap = landscapeDao.searchByCriteria(landscapeSearchCriteria)
                .stream()
                .collect(Collectors.toMap(Landscape::getId, Function.identity()));

        boolean batchmode = false;
        String currentUserTechnicalId = this.userSearchService.retrieveCurrentUserTechnicalId(batchmode);
        return transports.stream()
                .filter(transport -> landscapeAccessValidator.checkIfUserCanWorkWithLandscape(
                        transport.getLandscapeId(),
                        landscapeMap,
                        currentUserTechnicalId
                ))
                .collect(Collectors.toList());
    }

    /**
     * Decides, per transport, whether the current user is a reviewer for the step awaiting
     * approval. It reads the landscape attached to each transport, so transports must already
     * carry their landscape.
     */
    private List<Transport> filterTransportsThatRequireApprovalByCurrentUser(
            List<Transport> transportsWithStatusWaitingForApproval,
            String currentUserEmail
    ) {
        List<Transport> transportsThatRequireApprovalFromCurrentUser = new ArrayList<>();

        for (Transport transport : transportsWithStatusWaitingForApproval) {
            Landscape landscape = transport.getLandscape();
            boolean requireApprovalFromCurrentUser;
            // For non-binary CPI landscapes the reviewer set belongs to the first landscape item
            // still waiting for approval in this transport's per-item approval data.
            if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
                List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
                LandscapeItem nextLandscapeItem = null;
                // Scanning starts at index 1, so the first landscape item is never treated as
                // awaiting approval. Example: items [A, B, C] with B approved and C waiting
                // selects C, and the user qualifies only if listed among C's reviewers.
                for (int i = 1; i < landscapeItems.size(); i++) {
                    LandscapeItem currentLandscapeItem = landscapeItems.get(i);
                    LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData()
                            .getLandscapeItemIdToLandscapeItemApprovalData()
                            .get(currentLandscapeItem.getId());
                    if (landscapeItemApprovalData != null && LandscapeItemStatus.WAITING_FOR_APPROVAL.equals(landscapeItemApprovalData.getLandscapeItemStatus())) {
                        nextLandscapeItem = currentLandscapeItem;
                        break;
                    }
                }
                // If no item is waiting, nextLandscapeItem stays null and the transport does not
                // require this user's approval.
                requireApprovalFromCurrentUser = nextLandscapeItem != null && nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail);
            } else if (Platform.CPI.equals(landscape.getPlatform()) && landscape.isBinary()) {
                // Binary CPI landscapes use the reviewers of the first target landscape item; the
                // target list must not be empty here.
                LandscapeItem nextLandscapeItem = landscape.getTargetLandscapeItems().get(0);
                requireApprovalFromCurrentUser = nextLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserEmail);
            } else {
                // All other platforms use the reviewer emails stored at landscape level.
                requireApprovalFromCurrentUser = landscape.getDeserializedAdditionalData().getTransportReviewerEmails().contains(currentUserEmail);
            }
            if (requireApprovalFromCurrentUser) {
                transportsThatRequireApprovalFromCurrentUser.add(transport);
            }
        }
        return transportsThatRequireApprovalFromCurrentUser;
    }

    /**
     * Keeps transports on which an import, rollback or completion is currently possible. Executor
     * restriction applies when the landscape requires it.
     */
    private List<Transport> filterTransportsThatCanBeImportedOrRolledBackOrCompletedByCurrentUser(
            List<Transport> transportsWithStatusInProgress,
            String currentUserEmail
    ) {
        List<Transport> filteredTransports = new ArrayList<>();
        for (Transport transport : transportsWithStatusInProgress) {
            Landscape landscape = transport.getLandscape();
            // Fills the transport's possible-action flags and target landscape item ids; the
            // extraction below reads only what this call sets.
            this.transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(
                    landscape, transport, false
            );
            String landscapeItemIdToPerformImportRollbackOrCompletion = extractLandscapeItemIdToPerformImportRollbackOrCompletion(transport);
            if (landscapeItemIdToPerformImportRollbackOrCompletion != null) {
                // With restricted execution, a user missing from the executor emails is skipped
                // even though an action is possible.
                if (landscape.getDeserializedAdditionalData().isRestrictExecution() && !landscape.getDeserializedAdditionalData()
                        .getTransportExecutorEmails().contains(currentUserEmail)) {
                    continue;
                }
                filteredTransports.add(transport);
            }
        }
        return filteredTransports;
    }

    private List<String> resolveTransportIdsFilterByTicketSearchCriteria(
            TicketSearchCriteria ticketSearchCriteria,
            boolean batchMode
    ) {
        // Copies the criteria first so switching off the init flags does not change the caller's
        // object; only ticket ids are needed here.
        ticketSearchCriteria = ticketSearchCriteria.toBuilder().build();
        ticketSearchCriteria.setInitActiveTransportsInfo(false);
        ticketSearchCriteria.setInitReleases(false);
        ticketSearchCriteria.setInitTags(false);
        ticketSearchCriteria.setInitLastTestingTemplateRun(false);
        List<String> ticketIds = this.ticketDao.searchIdsByCriteria(
                ticketSearchCriteria, batchMode
        );
        // No matching tickets means no transports; the early return avoids querying links with an
        // empty id list.
        if (ticketIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Links are mapped to transport ids and deduplicated; for links (X,T1), (X,T2) and (Y,T2)
        // the result is [X, Y]. Stream.toList returns an unmodifiable list.
        return this.transportDao.selectTransportToTicketLinksByTicketIds(ticketIds)
                .stream()
                .map(TransportToTicketLink::getTransportId)
                .distinct()
                .toList();
    }

    /**
     * Chooses one target item in priority order: import, then rollback, then completion; each
     * option needs both its flag and its id. Returns null when none applies.
     */
    private String extractLandscapeItemIdToPerformImportRollbackOrCompletion(Transport transport) {
        String landscapeItemIdToPerformImportRollbackOrCompletion = null;
        if (transport.isPossibleToImport() && transport.getLandscapeItemIdToImportTo() != null) {
            landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToImportTo();
        } else if (transport.isPossibleToRollback() && transport.getLandscapeItemIdToRollback() != null) {
            landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToRollback();
        } else if (transport.isPossibleToCompleteTransport() && transport.getLandscapeItemIdToCompleteTransport() != null) {
            landscapeItemIdToPerformImportRollbackOrCompletion = transport.getLandscapeItemIdToCompleteTransport();
        }
        return landscapeItemIdToPerformImportRollbackOrCompletion;
    }

    /**
     * Shared finishing step for list results: tickets are loaded first, then CTS roots are
     * processed, then user display names are filled.
     */
    private void initAdditionalInformationForTransports(List<Transport> transports, String organizationId) {
        this.transportModelInitializationService.initTickets(transports, organizationId);
        this.transportModelInitializationService.filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(transports);
        this.transportModelInitializationService.initUserDisplayedNames(
                transports,
                organizationId
        );
    }
}
