/*
 * Spring service that runs one replication for a landscape. It looks the landscape up, selects the
 * objects of its source item's agent and starts a single transport for them through
 * CreateTransportsProcessApi. Each outcome is published as a ReplicationEvent tagged with a fresh
 * process id: skipped, progress, then completed, or failed. The process id is returned even when
 * the run is skipped.
 */
package com.garravan.irt.devops.replication;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.event.ReplicationEvent;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Replicates the content of a landscape's source item onto its targets by starting a transport of
 * the chosen objects (all alive objects of the source agent when none are chosen). Each run is
 * reported as ReplicationEvents, which the audit records.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReplicationService {

    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Returns the replication process id.
     */
    public String processReplication(ReplicationRequest replicationRequest, boolean batchMode) {
        String organizationId = replicationRequest.getOrganizationId();
        // Generated before the lookup, so every event of this run and the returned value share one
        // id.
        String replicationProcessId = UUID.randomUUID().toString();
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(replicationRequest.getLandscapeId(), organizationId, batchMode);
        if (landscape == null) {
            // Thrown before the try block, so a missing landscape publishes no failed event.
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", replicationRequest.getLandscapeId()));
        }
        // A disabled or archived landscape is skipped without starting a transport, and the id is
        // still returned.
        if (!landscape.isEnableReplication() || landscape.isArchived()) {
            eventPublisher.publishEvent(ReplicationEvent.skipped(organizationId, replicationProcessId,
                String.format("Replication is not enabled for landscape %s", landscape.getName())));
            return replicationProcessId;
        }
        try {
            // Starts from the alive actual objects of the source item's agent.
            TrackedObjectSearchCriteria.TrackedObjectSearchCriteriaBuilder criteria = TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(landscape.getSourceLandscapeItem().getAgentId())
                .useAliveActualVersion();
            // An empty id list leaves the selection at all such objects. Otherwise it is narrowed
            // to the given ids.
            if (!replicationRequest.getTrackedObjectIds().isEmpty()) {
                criteria.trackedObjectIds(replicationRequest.getTrackedObjectIds());
            }
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(criteria.build(), batchMode);
            // Nothing matched, so the run is reported as skipped rather than starting an empty
            // transport.
            if (trackedObjects.isEmpty()) {
                eventPublisher.publishEvent(ReplicationEvent.skipped(organizationId, replicationProcessId, "No objects to replicate"));
                return replicationProcessId;
            }
            eventPublisher.publishEvent(ReplicationEvent.progress(organizationId, replicationProcessId,
                String.format("Replication of %d objects of landscape %s is started", trackedObjects.size(), landscape.getName())));
            // One transport request covers all selected objects, named after the replication
            // process id. The executing user is passed for both user arguments.
            String creationRequestId = createTransportsProcessApi.createTransports(
                List.of(CreateTransportRequest.builder()
                    .landscapeId(landscape.getId())
                    .sourceTrackedObjectIds(trackedObjects.stream().map(AbstractEntity::getId).toList())
                    .name("Replication " + replicationProcessId)
                    .description(String.format("Replication of landscape %s", landscape.getName()))
                    .build()),
                organizationId,
                replicationRequest.getExecutedBy(),
                replicationRequest.getExecutedBy()
            );
            eventPublisher.publishEvent(ReplicationEvent.completed(organizationId, replicationProcessId,
                String.format("Transport creation %s was started for the replication", creationRequestId)));
        } catch (RuntimeException e) {
            eventPublisher.publishEvent(ReplicationEvent.failed(organizationId, replicationProcessId, e.getMessage(), e));
            throw e;
        }
        return replicationProcessId;
    }
}
