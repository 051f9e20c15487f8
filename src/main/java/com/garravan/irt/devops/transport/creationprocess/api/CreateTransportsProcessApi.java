/*
 * Creates transports in the background and reports progress through a shared Hazelcast map. The
 * caller gets a request id at once. A virtual thread then works through the requests in order,
 * building each transport in its own database transaction while it holds a cluster lock for the
 * organization. After every request the result in the map is updated, so a poller sees the created
 * ids and error messages grow until the finished flag is set. Technical ids come from the
 * organization's highest number plus one, which is why creation is serialized per organization.
 */
package com.garravan.irt.devops.transport.creationprocess.api;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Creates transports asynchronously. Each transport gets a technical id (TR + number), one source
 * item per source object and, for every target landscape item, a NOT_IMPORTED_YET item chained to
 * the item before it; it is linked to its tickets and starts in CREATED status. The progress is
 * kept in the Hazelcast map "createTransportResultMap" under the returned request id.
 */
@Slf4j
@Service
public class CreateTransportsProcessApi {

    /**
     * Package-private so other classes in this package can read results under the same map name.
     */
    static final String CREATE_TRANSPORT_RESULT_MAP = "createTransportResultMap";
    /**
     * Only used for its per-key locks, keyed by organization id. No values are stored in it here.
     */
    private static final String TECHNICAL_ID_LOCK_MAP = "createTransportTechnicalIdLockMap";
    private static final String TECHNICAL_ID_PREFIX = "TR";
    /**
     * Each put resets the entry's time to live, so a result expires 24 hours after its last
     * update.
     */
    private static final long RESULT_TTL_HOURS = 24;

    private final HazelcastInstance hazelcastInstance;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TransactionTemplate transactionTemplate;
    /**
     * Each submitted task runs on its own virtual thread. The executor is shut down in shutdown().
     */
    private final ExecutorService executorService = Executors.newVirtualThreadPerTaskExecutor();

    public CreateTransportsProcessApi(
        HazelcastInstance hazelcastInstance,
        TransportDao transportDao,
        TrackedObjectDao trackedObjectDao,
        LandscapeSearchService landscapeSearchService,
        TransactionTemplate transactionTemplate
    ) {
        this.hazelcastInstance = hazelcastInstance;
        this.transportDao = transportDao;
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeSearchService = landscapeSearchService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * An empty or null list fails at once and nothing is submitted. Any other failure happens
     * later and only shows up in the stored result.
     */
    public String createTransports(List<CreateTransportRequest> createTransportRequests, String organizationId, String userName, String userTechnicalId) {
        if (CollectionUtils.isEmpty(createTransportRequests)) {
            throw new ApplicationException("There are no transports to create");
        }
        String requestId = UUID.randomUUID().toString();
        IMap<String, CreateTransportResult> resultMap = hazelcastInstance.getMap(CREATE_TRANSPORT_RESULT_MAP);
        // The empty result is stored before the task starts, so a poller can find the id right
        // after this method returns.
        resultMap.put(requestId, new CreateTransportResult(requestId, organizationId), RESULT_TTL_HOURS, TimeUnit.HOURS);

        executorService.submit(() -> {
            // A separate instance from the placeholder above. It replaces the placeholder on the
            // first put.
            CreateTransportResult result = new CreateTransportResult(requestId, organizationId);
            for (CreateTransportRequest createTransportRequest : createTransportRequests) {
                try {
                    IMap<String, Object> lockMap = hazelcastInstance.getMap(TECHNICAL_ID_LOCK_MAP);
                    // The cluster lock is held across the whole transaction, so the next transport
                    // of the same organization reads the maximum number only after this one is
                    // committed. Different organizations do not block each other.
                    lockMap.lock(organizationId);
                    String transportId;
                    try {
                        // Each request commits or rolls back alone. A failure leaves no half-built
                        // transport and does not undo transports created earlier.
                        transportId = transactionTemplate.execute(status -> createTransport(createTransportRequest, organizationId, userTechnicalId, requestId));
                    } finally {
                        lockMap.unlock(organizationId);
                    }
                    result.getCreatedTransportIds().add(transportId);
                } catch (RuntimeException ex) {
                    log.error("Transport creation failed for " + createTransportRequest, ex);
                    result.getErrorMessages().add(ExceptionUtils.getMessage(ex));
                }
                // Written after every request, whether it succeeded or failed, so progress is
                // visible while the loop runs.
                resultMap.put(requestId, result, RESULT_TTL_HOURS, TimeUnit.HOURS);
            }
            // Set only once every request has been tried. The final put makes the flag visible.
            result.setFinished(true);
            resultMap.put(requestId, result, RESULT_TTL_HOURS, TimeUnit.HOURS);
            log.info("Transport creation {} by {} finished: {}", requestId, userName, result);
        });
        return requestId;
    }

    /**
     * Runs inside the caller's transaction and under the organization lock. Returns the new
     * transport's UUID, not its technical id.
     */
    private String createTransport(CreateTransportRequest createTransportRequest, String organizationId, String userTechnicalId, String requestId) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(createTransportRequest.getLandscapeId(), organizationId);
        // Checked only after the landscape lookup, so an unknown landscape fails first.
        if (CollectionUtils.isEmpty(createTransportRequest.getSourceTrackedObjectIds())) {
            throw new ApplicationException("Transport for landscape " + landscape.getName() + " has no objects");
        }
        List<TrackedObject> sourceTrackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .trackedObjectIds(createTransportRequest.getSourceTrackedObjectIds())
                .build()
        );
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();

        Transport transport = new Transport();
        transport.setId(UUID.randomUUID().toString());
        transport.setOrganizationId(organizationId);
        transport.setTechnicalTransportId(nextTechnicalTransportId(organizationId));
        // A transport without a name takes its technical id, for example TR42.
        transport.setName(createTransportRequest.getName() != null ? createTransportRequest.getName() : transport.getTechnicalTransportId());
        transport.setDescription(createTransportRequest.getDescription());
        transport.setLandscapeId(landscape.getId());
        transport.setStatus(TransportStatus.CREATED);
        // Without a given group, all transports of one call share the request id as their group.
        transport.setGroupId(createTransportRequest.getGroupId() != null ? createTransportRequest.getGroupId() : requestId);
        transport.setCreatedBy(userTechnicalId);
        transport.setCreationDate(new Date());
        transport.setActive(true);
        // The flag is set on the deserialized form and serialized back before insert, or it would
        // not be stored.
        transport.getDeserializedAdditionalData().setImportOnlyIFlowConfiguration(createTransportRequest.isImportOnlyIFlowConfiguration());
        transport.serializeAdditionalData();
        transportDao.insert(transport);

        // Each object gets its own chain. For targets QA then PROD: source S, then QA with prev S,
        // then PROD with prev QA. Both target items point to S as their source, and their order
        // follows getTargetLandscapeItems.
        for (TrackedObject sourceTrackedObject : sourceTrackedObjects) {
            TransportItem sourceItem = newItem(transport, sourceLandscapeItem, sourceTrackedObject.getId(), TransportItemStatus.SOURCE, null, null);
            transportDao.addTransportItem(sourceItem);
            String prevItemId = sourceItem.getId();
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                TransportItem targetItem = newItem(transport, targetLandscapeItem, null, TransportItemStatus.NOT_IMPORTED_YET, sourceItem.getId(), prevItemId);
                transportDao.addTransportItem(targetItem);
                prevItemId = targetItem.getId();
            }
        }
        // The default empty ticket list from the builder makes this loop a no-op rather than a
        // failure.
        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportDao.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
        }
        log.debug("Created transport {} with {} objects", transport.getTechnicalTransportId(), sourceTrackedObjects.size());
        return transport.getId();
    }

    private TransportItem newItem(Transport transport, LandscapeItem landscapeItem, String trackedObjectId, TransportItemStatus status,
                                  String sourceTransportItemId, String prevTransportItemId) {
        TransportItem transportItem = new TransportItem();
        transportItem.setId(UUID.randomUUID().toString());
        transportItem.setTransportId(transport.getId());
        transportItem.setLandscapeItemId(landscapeItem != null ? landscapeItem.getId() : null);
        transportItem.setTrackedObjectId(trackedObjectId);
        transportItem.setStatus(status);
        transportItem.setSourceTransportItemId(sourceTransportItemId);
        transportItem.setPrevTransportItemId(prevTransportItemId);
        transportItem.serializeAdditionalData();
        return transportItem;
    }

    /**
     * synchronized only covers this JVM. Across nodes, uniqueness relies on the organization lock
     * held by the caller. With no existing number the result is TR1, and with a highest number of
     * 41 it is TR42. The last argument is the prefix length plus one, 3 for TR.
     */
    private synchronized String nextTechnicalTransportId(String organizationId) {
        Integer maxNumber = transportDao.getMaxTransportNumberByOrganizationIdAndPrefix(organizationId, TECHNICAL_ID_PREFIX, TECHNICAL_ID_PREFIX.length() + 1);
        return TECHNICAL_ID_PREFIX + ((maxNumber == null ? 0 : maxNumber) + 1);
    }

    @PreDestroy
    void shutdown() {
        // Stops new submissions. Tasks already running are not interrupted.
        executorService.shutdown();
    }
}
