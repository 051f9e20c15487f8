/*
 * Enforces landscape access rules for operations on landscapes, releases, tickets, transports,
 * transport batches and transport items. Each validateBy method resolves its objects to landscape
 * ids through the DAOs within the current user's organization. It then hands them to
 * validateByLandscapeIds, which loads all landscapes in one search. That method throws an
 * ApplicationException naming the operation for the first landscape the user may not use. The
 * checkIf methods answer the same question as a boolean instead of throwing, and null or unknown
 * landscape ids count as allowed throughout.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Checks that the current user may work with landscapes. A landscape with restricted access may be
 * used only by its landscape developers (matched on the user's technical id, ignoring case); any
 * other landscape by everyone. Releases, tickets and transports are checked through their
 * landscapes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeAccessValidator {

    private final LandscapeDao landscapeDao;
    private final ReleaseDao releaseDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final UserSearchService userSearchService;

    /**
     * The operation only names the action in the refusal message.
     */
    public enum Operation {
        CREATE_RELEASE("create release"),
        UPDATE_RELEASE("update release"),
        DELETE_RELEASE("delete release"),
        COMPLETE_RELEASE("complete release"),
        ATTACH_TICKETS_TO_RELEASE("attach tickets to release"),
        DETACH_TICKETS_FROM_RELEASE("detach tickets from release"),
        CREATE_TICKETS_FOR_RELEASE("create tickets for release"),
        START_REPLICATION("start replication"),
        UPDATE_TRANSPORT_STATUS("update transport status"),
        START_REVIEW("start review"),
        MIGRATE_PASSWORDS("migrate passwords"),
        SYNC_CTS_TRANSPORT_ENTRIES("synchronize CTS transport entries"),
        CREATE_TRANSPORT_WITH_LATEST_VERSIONS("create transport with latest versions"),
        VALIDATE_TRANSPORT("validate transport"),
        IMPORT_TRANSPORT("import transport"),
        ROLLBACK_TRANSPORT("rollback transport"),
        COMPLETE_TRANSPORT("complete transport"),
        COMPLETE_BATCH_IMPORT("complete batch import"),
        IMPORT_TRANSPORTS_IN_BATCH("import transports in batch"),
        ROLLBACK_TRANSPORTS_IN_BATCH("rollback transports in batch"),
        SKIP_IMPORT("skip import"),
        SAVE_TRANSPORT_CONFIGURATION("save transport configuration"),
        BATCH_UPDATE_TRANSPORT_CONFIGURATIONS("update transport configurations in batch"),
        DELETE_TRANSPORT("delete transport"),
        CHECK_SECURITY_CONTENT("check security content"),
        ENABLE_SCHEDULED_IMPORT_FOR_TRANSPORT("enable scheduled import for transport"),
        DISABLE_SCHEDULED_IMPORT_FOR_TRANSPORT("disable scheduled import for transport");

        /**
         * Inserted into the refusal message after "not allowed to", so each title is a lower-case
         * verb phrase.
         */
        private final String title;

        Operation(String title) {
            this.title = title;
        }
    }

    /**
     * A null id becomes an empty list, so nothing is checked and no exception is thrown.
     */
    public void validateByLandscapeId(Operation operation, String landscapeId) {
        validateByLandscapeIds(operation, landscapeId == null ? List.of() : List.of(landscapeId));
    }

    /**
     * Throws on the first release id not found in the organization, before any access check.
     * Releases without a default main landscape add nothing. E.g. releases whose landscapes are L1
     * and null are checked against L1 only.
     */
    public void validateByReleaseIds(Operation operation, List<String> releaseIds) {
        String organizationId = userSearchService.retrieveOrganizationId();
        List<String> landscapeIds = new ArrayList<>();
        for (String releaseId : releaseIds) {
            Release release = releaseDao.getByIdAndOrganizationId(releaseId, organizationId, false);
            if (release == null) {
                throw new ApplicationException(String.format("Cannot find release with id %s", releaseId));
            }
            if (release.getDefaultMainLandscapeId() != null) {
                landscapeIds.add(release.getDefaultMainLandscapeId());
            }
        }
        validateByLandscapeIds(operation, landscapeIds);
    }

    public void validateByTicketIds(Operation operation, List<String> ticketIds) {
        // Skips the ticket search for an empty list. Tickets the search does not return are not
        // reported, unlike missing releases or transports.
        if (ticketIds.isEmpty()) {
            return;
        }
        List<Ticket> tickets = ticketDao.searchByCriteria(
            TicketSearchCriteria.builder(userSearchService.retrieveOrganizationId()).ticketIds(ticketIds).build(),
            false
        );
        // Null main landscape ids are filtered out in validateByLandscapeIds.
        validateByLandscapeIds(operation, tickets.stream().map(Ticket::getMainLandscapeId).toList());
    }

    public void validateByTransportId(Operation operation, String transportId) {
        // getTransport throws for an unknown id, so a missing transport fails here rather than
        // being allowed.
        validateByLandscapeId(operation, getTransport(transportId).getLandscapeId());
    }

    public void validateByTransportIds(Operation operation, List<String> transportIds) {
        // Transports are loaded one by one; the first unknown id throws before any landscape is
        // checked.
        validateByLandscapeIds(operation, transportIds.stream().map(transportId -> getTransport(transportId).getLandscapeId()).toList());
    }

    /**
     * A batch with no matching transports yields an empty id list and passes without error.
     */
    public void validateByTransportBatchId(Operation operation, String batchId) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(userSearchService.retrieveOrganizationId());
        transportSearchCriteria.setBatchId(batchId);
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, false);
        validateByLandscapeIds(operation, transports.stream().map(Transport::getLandscapeId).toList());
    }

    /**
     * Resolves the item to its transport, then reuses validateByTransportId, so the transport is
     * loaded by id again and must exist as well.
     */
    public void validateByTransportItemId(Operation operation, String transportItemId) {
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, userSearchService.retrieveOrganizationId(), false);
        if (transportItem == null) {
            throw new ApplicationException(String.format("Cannot find transport item with id %s", transportItemId));
        }
        validateByTransportId(operation, transportItem.getTransportId());
    }

    /**
     * Boolean variant. A null id, a landscape not found in the organization and an unrestricted
     * landscape all give true; only a restricted landscape that does not list the current user
     * gives false.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId) {
        if (landscapeId == null) {
            return true;
        }
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, userSearchService.retrieveOrganizationId(), false);
        return landscape == null || userCanWorkWithLandscape(landscape, userSearchService.retrieveCurrentUserTechnicalId());
    }

    /**
     * For callers that loaded the landscapes already; a landscape missing from the map is allowed.
     */
    public boolean checkIfUserCanWorkWithLandscape(String landscapeId, Map<String, Landscape> landscapeMap, String currentUserTechnicalId) {
        Landscape landscape = landscapeMap.get(landscapeId);
        return landscape == null || userCanWorkWithLandscape(landscape, currentUserTechnicalId);
    }

    /**
     * A release that cannot be found counts as allowed here, while validateByReleaseIds throws for
     * it. A null default main landscape also gives true through the single-id check.
     */
    public boolean checkIfUserCanWorkWithRelease(String releaseId) {
        Release release = releaseDao.getByIdAndOrganizationId(releaseId, userSearchService.retrieveOrganizationId(), false);
        return release == null || checkIfUserCanWorkWithLandscape(release.getDefaultMainLandscapeId());
    }

    /**
     * A missing transport yields true here, unlike validateByTransportId, which throws for it.
     */
    public boolean checkIfUserCanWorkWithTransport(String transportId) {
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, userSearchService.retrieveOrganizationId(), false);
        return transport == null || checkIfUserCanWorkWithLandscape(transport.getLandscapeId());
    }

    /**
     * Shared lookup for the transport validators that turns a missing transport into an
     * ApplicationException carrying its id.
     */
    private Transport getTransport(String transportId) {
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, userSearchService.retrieveOrganizationId(), false);
        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find transport with id %s", transportId));
        }
        return transport;
    }

    /**
     * Core check reached by every validateBy method.
     */
    private void validateByLandscapeIds(Operation operation, Collection<String> landscapeIds) {
        // Drops nulls and duplicates while keeping first-seen order. The search then gets each id
        // once, and the first refused landscape in input order is the one reported. E.g. [L2,
        // null, L1, L2] becomes [L2, L1].
        Set<String> distinctLandscapeIds = landscapeIds.stream().filter(java.util.Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new));
        // Nothing to check, so no landscape search is run with an empty id list.
        if (distinctLandscapeIds.isEmpty()) {
            return;
        }
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(userSearchService.retrieveOrganizationId());
        landscapeSearchCriteria.setLandscapeIds(new ArrayList<>(distinctLandscapeIds));
        // One search for all landscapes instead of one lookup per id. Ids the search does not
        // return are absent from the map and are therefore allowed.
        Map<String, Landscape> landscapeMap = landscapeDao.searchByCriteria(landscapeSearchCriteria, false).stream()
            .collect(Collectors.toMap(Landscape::getId, Function.identity()));
        // Retrieved once for the whole loop and reused in the refusal message.
        String currentUserTechnicalId = userSearchService.retrieveCurrentUserTechnicalId();
        for (String landscapeId : distinctLandscapeIds) {
            if (!checkIfUserCanWorkWithLandscape(landscapeId, landscapeMap, currentUserTechnicalId)) {
                // landscapeMap.get is non-null here, because a landscape missing from the map is
                // always allowed and never reaches this branch.
                throw new ApplicationException(String.format(
                    "User %s is not allowed to %s: access to landscape %s is restricted to its developers",
                    currentUserTechnicalId, operation.title, landscapeMap.get(landscapeId).getName()
                ));
            }
        }
    }

    /**
     * Access is open unless the restrict-access flag is set. In that case the user technical id
     * must equal one developer entry ignoring case, e.g. "USER1" matches "user1".
     */
    private boolean userCanWorkWithLandscape(Landscape landscape, String userTechnicalId) {
        Landscape.AdditionalData additionalData = landscape.getDeserializedAdditionalData();
        return !additionalData.isRestrictAccess()
            || additionalData.getLandscapeDevelopers().stream().anyMatch(developer -> developer.equalsIgnoreCase(userTechnicalId));
    }
}
