/*
 * Camel-invoked step that, after a synchronization of a PRO agent, triggers import checks for file
 * transports. It gathers the ids of file-transport tracked objects that this synchronization
 * created or gave a new version, read from the Hazelcast result stored under synchronizationId,
 * and merges them into the linked ids from the header. It loads those tracked objects, keeps the
 * ones whose name ends in "|Import", and for each one finds in-progress transports whose external
 * id equals the object's external version id and whose landscape targets this agent. The matching
 * transport ids are sent as a single check-import request, and nothing is sent when none match.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class NewlySynchronizedPiFileTransportsHandler {

    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final StartTransportProcessApi startTransportProcessApi;
    private final HazelcastInstance hazelcastInstance;

    public void checkImportForNewlySynchronizedFileTransportsIfNeeds(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds
    ) {
        log.debug(
            "#checkImportForIfNewlySynchronizedFileTransportsIfNeeds(Agent agent, Set<String> linkedTransportTrackedObjectIds): {}, {}",
            agent,
            linkedTransportTrackedObjectIds
        );

        // Both DAO searches below receive this false batch flag.
        boolean batchMode = false;
        if (!Platform.PRO.equals(agent.getPlatform())) {
            return;
        }

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        // The result is looked up in the "cttAgentSynchronizationResults" map by synchronizationId
        // and then used directly, so the synchronization must already have stored it there.
        CttSynchronizationResult cttSynchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        List<String> newTrackedObjectIds = new ArrayList<>();

        for (TrackedObjectType fileTransportObjectType : TrackedObjectType.getFileTransportObjectTypes()) {
            CttSynchronizationResultItem cttSynchronizationResultItem = cttSynchronizationResult.getObjectInfoByObjectType(fileTransportObjectType);
            // A null item means this synchronization produced nothing of that file-transport type.
            // Otherwise both newly created ids and new-version ids count as new.
            if (cttSynchronizationResultItem != null) {
                newTrackedObjectIds.addAll(cttSynchronizationResultItem.getCreatedObjectIds());
                newTrackedObjectIds.addAll(cttSynchronizationResultItem.getNewVersionIds());
            }
        }

        // This mutates the header's set, so the set must be modifiable or addAll throws
        // UnsupportedOperationException. Ids present in both sources collapse to one.
        linkedTransportTrackedObjectIds.addAll(newTrackedObjectIds);
        List<TrackedObject> piFileTransportsWithImportType = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .trackedObjectIds(new ArrayList<>(linkedTransportTrackedObjectIds))
            .build(), batchMode)
            .stream()
            .filter(trackedObject -> trackedObject.getName().endsWith("|Import"))
            .collect(Collectors.toList());

        log.debug("Found {} synchronized file transport objects with type Import: {}", piFileTransportsWithImportType.size(), piFileTransportsWithImportType);

        // A set, so a transport reached through several tracked objects is requested only once.
        Set<String> garravanTransportIdsToCheckImport = new HashSet<>();

        for (TrackedObject piFileTransportTrackedObject : piFileTransportsWithImportType) {

            // Only IN_PROGRESS transports that do not use integrated transport management and are
            // flagged for automatic lookup are considered, matched by the object's external
            // version id.
            List<Transport> transports = transportDao.searchByCriteria(TransportSearchCriteria.builder(agent.getOrganizationId())
                .transportStatuses(Collections.singleton(TransportStatus.IN_PROGRESS))
                .externalId(piFileTransportTrackedObject.getExternalVersionId())
                .useIntegratedTransportManagement(false)
                .lookupTransportsAutomatically(true)
                .build(), batchMode);

            for (Transport transport : transports) {
                boolean landscapeHasTargetLandscapeItemWithSynchronizedAgentId = transport.getLandscape().getTargetLandscapeItems().stream()
                    .anyMatch(targetLandscapeItem -> targetLandscapeItem.getAgentId().equals(agent.getId()));
                if (landscapeHasTargetLandscapeItemWithSynchronizedAgentId) {
                    garravanTransportIdsToCheckImport.add(transport.getId());
                }
            }
        }

        if (garravanTransportIdsToCheckImport.isEmpty()) {
            return;
        }

        log.debug("Sending check import requests for transports: {}", garravanTransportIdsToCheckImport);
        // The request covers all collected transports at once and is issued under the fixed
        // "SYSTEM" user identity rather than a real user.
        CheckImportRequest checkImportOfPiFileTransportsRequest = CheckImportRequest.create(
            new ArrayList<>(garravanTransportIdsToCheckImport),
            agent.getId(),
            true,
            "SYSTEM",
            "systemUser@vendor.example",
            agent.getOrganizationId(),
            false
        );

        startTransportProcessApi.checkImportForPiFileOrCtsTransports(checkImportOfPiFileTransportsRequest);
    }
}
