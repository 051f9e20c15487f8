/*
 * Receives one old/new version pair per Camel exchange and reads the run's
 * CttSynchronizationResult from the Hazelcast map "cttAgentSynchronizationResults". The pair is
 * routed by registry either to a platform service or to syncObject, and the routed call is timed.
 * syncObject inserts, versions, deletes or skips a tracked object; it writes payloads through
 * insertPayload and decides equality through hasSameContent. createNewVersionAndUpdatePrevious
 * chains versions by group, revision and previous and next ids. syncApiProxy wraps syncObject to
 * store a proxy's bundle and then its inner objects.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent.SecurityContentTrackedObjectSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Camel bean that stores one prepared {@link ObjectVersionsPair}: a new object, a new version of a
 * known object, a deletion or nothing. Platform specific work is delegated (CPI artifacts with their
 * resources, security content, versioned Cloud TPM objects); every other registry is stored here.
 * Each outcome is put into the Hazelcast multimap "cttObjectSynchronizationResults" under the
 * synchronization id and object type, from where the type step aggregates it. A failing object is
 * recorded as failed instead of failing its whole type.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectVersionSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;
    private final TaggingService taggingService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;
    private final SecurityContentTrackedObjectSynchronizationService securityContentTrackedObjectSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    private final ApiProxyObjectClient apiProxyObjectClient;
    private final RequestContextCreationService requestContextCreationService;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Shared across nodes: the run's result is read from one map, and per-object results are
     * appended to the multimap.
     */
    private final HazelcastInstance hazelcastInstance;

    public void syncObjectVersion(@Header("synchronizationId") String synchronizationId,
                                  @Header("registry") RegistryType registryType,
                                  @Header("objectType") TrackedObjectType objectType,
                                  @Header("agent") Agent agent,
                                  @Header("productLicense") ProductLicense productLicense,
                                  @Header("rebuildLinksForcefully") boolean rebuildLinksForcefully,
                                  @Body ObjectVersionsPair objectVersionsPair) {
        log.trace("#syncObjectVersion: synchronizationId={}, registry={}, objectType={}, pair={}", synchronizationId, registryType, objectType, objectVersionsPair);
        // A missing pair or a pair with neither version yields no result entry at all.
        if (objectVersionsPair == null || (objectVersionsPair.getNewVersionObject() == null && objectVersionsPair.getOldVersionObject() == null)) {
            return;
        }
        IMap<String, CttSynchronizationResult> resultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = resultsMap.get(synchronizationId);
        // This throw lies outside the try below, so a missing run result fails the exchange
        // instead of being recorded as a failed object.
        if (synchronizationResult == null) {
            throw new ApplicationException(String.format("Synchronization result %s is not found", synchronizationId));
        }
        // Batch mode is always on here and is passed down to every DAO and delegated call.
        boolean batchMode = true;
        long startTime = System.nanoTime();
        List<CttObjectSynchronizationResult> objectResults = new ArrayList<>();
        try {
            // The registry picks the path; objectType only chooses between sub-paths within Cloud
            // TPM and API management.
            switch (registryType) {
                case CLOUD_INTEGRATION -> objectResults.addAll(cpiTrackedObjectSynchronizationService.syncCpiObject(
                    objectVersionsPair, synchronizationResult, productLicense, agent, rebuildLinksForcefully, batchMode));
                case CLOUD_TPM -> {
                    // Types synchronized with remote versions are handled wholly by the TPM
                    // service; the others get their payload attached first, because syncObject
                    // stores a payload only if the pair's object already carries one.
                    if (cloudTpmTrackedObjectSynchronizationService.isSynchronizedWithRemoteVersions(objectType)) {
                        objectResults.add(cloudTpmTrackedObjectSynchronizationService.synchronizeVersionedObject(objectVersionsPair, agent, batchMode));
                    } else {
                        cloudTpmTrackedObjectSynchronizationService.attachPayload(objectVersionsPair, agent);
                        objectResults.add(syncObject(objectVersionsPair, synchronizationResult, productLicense, agent, batchMode));
                    }
                }
                case SECURITY_CONTENT -> objectResults.add(securityContentTrackedObjectSynchronizationService.syncSecurityContentObject(
                    objectVersionsPair, synchronizationResult, productLicense, agent, batchMode));
                case API_MANAGEMENT -> {
                    // Only API proxies take the bundle path; other API management types are stored
                    // by the generic syncObject.
                    if (objectType == TrackedObjectType.API_PROXY) {
                        objectResults.addAll(syncApiProxy(objectVersionsPair, synchronizationResult, productLicense, agent, batchMode));
                    } else {
                        objectResults.add(syncObject(objectVersionsPair, synchronizationResult, productLicense, agent, batchMode));
                    }
                }
                default -> objectResults.add(syncObject(objectVersionsPair, synchronizationResult, productLicense, agent, batchMode));
            }
        } catch (Exception ex) {
            // The null check above ensures one version is present; the new one is preferred for
            // the id and name.
            TrackedObject object = objectVersionsPair.getNewVersionObject() != null ? objectVersionsPair.getNewVersionObject() : objectVersionsPair.getOldVersionObject();
            log.warn("Synchronization {} of {} {} failed: {}", synchronizationId, object.getObjectType().getTitle(), object.getName(), ExceptionUtils.getRootCauseMessage(ex), ex);
            // Clearing drops any partial results from the failed call, so the multimap gets
            // exactly one failed entry for the pair.
            objectResults.clear();
            // The old version's id and group are used when it exists, and the root cause message
            // is stored with the result.
            objectResults.add(new CttObjectSynchronizationResult(
                object.getId(),
                objectVersionsPair.getOldVersionObject() == null ? null : objectVersionsPair.getOldVersionObject().getId(),
                object.getName(),
                object.getObjectType(),
                objectVersionsPair.getOldVersionObject() != null ? objectVersionsPair.getOldVersionObject().getGroupId() : object.getGroupId(),
                objectVersionsPair.getOldVersionObject() == null,
                false,
                true,
                ExceptionUtils.getRootCauseMessage(ex)
            ));
        }
        // The time covers the whole delegated call, including any resources or inner objects it
        // synchronized.
        long processingTime = System.nanoTime() - startTime;

        MultiMap<String, CttObjectSynchronizationResult> objectResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        boolean first = true;
        for (CttObjectSynchronizationResult objectResult : objectResults) {
            // Delegates may return null entries; they are skipped and do not consume the
            // processing time.
            if (objectResult == null) {
                continue;
            }
            // The time is given to the main object only, its resources were handled in the same call.
            objectResult.setProcessingTime(first ? processingTime : 0L);
            first = false;
            // Results of other types (resources of an artifact) are stored under the current type
            // too; its aggregation counts them in the items of their own types.
            objectResultsMap.put(SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType), objectResult);
        }
    }

    /**
     * A created or changed API proxy keeps its bundle (zip) as its archive (apiProxyArchiveId), and
     * its inner objects (policies, endpoints, resources) are synchronized from the bundle as its
     * children; the children of a deleted proxy are marked deleted.
     */
    private List<CttObjectSynchronizationResult> syncApiProxy(ObjectVersionsPair objectVersionsPair,
                                                              CttSynchronizationResult synchronizationResult,
                                                              ProductLicense productLicense,
                                                              Agent agent,
                                                              boolean batchMode) {
        ObjectVersionsPair.Type type = objectVersionsPair.getType();
        ApiProxyModel apiProxyModel = null;
        // Only created or updated proxies have a bundle to download; its archive id is serialized
        // into the proxy before syncObject inserts it, so the stored row carries the id.
        if (type == ObjectVersionsPair.Type.OBJECT_IS_CREATED || type == ObjectVersionsPair.Type.OBJECT_IS_UPDATED) {
            TrackedObject apiProxy = objectVersionsPair.getNewVersionObject();
            byte[] bundle = apiProxyObjectClient.downloadApiProxy(requestContextCreationService.createRequestContext(agent), apiProxy.getName());
            apiProxyModel = ApiProxyModel.create(apiProxy.getName(), bundle);
            BlobStoreEntry archive = new BlobStoreEntry();
            archive.setOrganizationId(agent.getOrganizationId());
            archive.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
            archive.setPayload(bundle);
            archive.setCreationDate(new Date());
            // The extension is set in the entry's additional data and serialized before the entry
            // is inserted.
            archive.getDeserializedAdditionalData().setExtension("zip");
            archive.serializeAdditionalData();
            blobStoreEntryDao.insert(archive, batchMode);
            apiProxy.getDeserializedAdditionalData().setApiProxyArchiveId(archive.getId());
            apiProxy.serializeAdditionalData();
        } else if (type != ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
            return List.of(syncObject(objectVersionsPair, synchronizationResult, productLicense, agent, batchMode));
        }
        // A deleted proxy also reaches this point, with apiProxyModel still null, so its inner
        // objects are prepared from the pair alone.
        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        CttObjectSynchronizationResult apiProxyResult = syncObject(objectVersionsPair, synchronizationResult, productLicense, agent, batchMode);
        results.add(apiProxyResult);
        // The preparation receives the results list, which at this point holds the proxy's own
        // result.
        for (ObjectVersionsPair innerObjectPair : apiManagementTrackedObjectTypeSynchronizationService.prepareApiProxyInnerObjectsForSync(agent, objectVersionsPair, apiProxyModel, results)) {
            CttObjectSynchronizationResult innerObjectResult = syncObject(innerObjectPair, synchronizationResult, productLicense, agent, batchMode);
            results.add(innerObjectResult);
            ObjectVersionsPair.Type innerObjectType = innerObjectPair.getType();
            // Only created or updated inner objects get a link, with the id syncObject reported
            // for the proxy as parent: the new version, or the old one when the content was
            // unchanged.
            if (innerObjectType == ObjectVersionsPair.Type.OBJECT_IS_CREATED || innerObjectType == ObjectVersionsPair.Type.OBJECT_IS_UPDATED) {
                trackedObjectDao.addLinkToTrackedObject(
                    new TrackedObjectToTrackedObjectLink(apiProxyResult.getTrackedObjectId(), innerObjectResult.getTrackedObjectId()), batchMode);
            }
        }
        return results;
    }

    /**
     * Stores a pair of a registry without own synchronization logic.
     */
    CttObjectSynchronizationResult syncObject(ObjectVersionsPair objectVersionsPair,
                                              CttSynchronizationResult synchronizationResult,
                                              ProductLicense productLicense,
                                              Agent agent,
                                              boolean batchMode) {
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_CREATED -> {
                // The payload is written first so that payloadId is set on newVersion before
                // newVersion itself is inserted.
                BlobStoreEntry payloadEntry = insertPayload(newVersion, batchMode);
                // A created object starts a new group unless the pair already gave one; every
                // later version copies this group id.
                if (newVersion.getGroupId() == null) {
                    newVersion.setGroupId(UUID.randomUUID().toString());
                }
                objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newVersion, agent.getOrganizationId(), batchMode);
                // Serialization comes right before the insert, so the stored row holds the
                // additional data as changed above.
                newVersion.serializeAdditionalData();
                trackedObjectDao.insert(newVersion, batchMode);
                // Tagging and the created event run after the insert, so both receive the object
                // as stored.
                taggingService.evaluateTrackedObjectWithTaggingRules(newVersion, synchronizationResult.getTaggingRules(), batchMode);
                eventPublisher.publishEvent(new TrackedObjectCreatedEvent("Synchronization", new Date(), newVersion, agent, batchMode));
                return new CttObjectSynchronizationResult(newVersion.getId(), null, newVersion.getName(), newVersion.getObjectType(),
                    newVersion.getGroupId(), true, false, 0L, payloadEntry == null ? 0L : payloadEntry.getPayloadSize());
            }
            case OBJECT_IS_UPDATED -> {
                // An unchanged object that is not deleted writes nothing and reports the old id; a
                // deleted old version always gets a new version, even with equal content.
                // hasSameContent must run before insertPayload, which clears the payload bytes it
                // reads.
                if (!oldVersion.isDeleted() && hasSameContent(oldVersion, newVersion, batchMode)) {
                    return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                        oldVersion.getGroupId(), false, true, 0L, 0L);
                }
                BlobStoreEntry payloadEntry = insertPayload(newVersion, batchMode);
                createNewVersionAndUpdatePrevious(oldVersion, newVersion, productLicense, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(newVersion, synchronizationResult.getTaggingRules(), batchMode);
                return new CttObjectSynchronizationResult(newVersion.getId(), oldVersion.getId(), newVersion.getName(), newVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, 0L, payloadEntry == null ? 0L : payloadEntry.getPayloadSize());
            }
            // A deletion only flags the old version; no row is added and its payload entry is left
            // as it is.
            case OBJECT_IS_DELETED -> {
                oldVersion.setDeleted(true);
                trackedObjectDao.update(oldVersion, batchMode);
                return new CttObjectSynchronizationResult(oldVersion.getId(), null, oldVersion.getName(), oldVersion.getObjectType(),
                    oldVersion.getGroupId(), false, false, true);
            }
            // Any other pair type reports the old version when there is one, else the new, and
            // stores nothing.
            default -> {
                TrackedObject object = oldVersion != null ? oldVersion : newVersion;
                return new CttObjectSynchronizationResult(object.getId(), null, object.getName(), object.getObjectType(),
                    object.getGroupId(), false, true, 0L, 0L);
            }
        }
    }

    /**
     * Appends the new version after the last stored one: same group, next revision, both version
     * links set, then old versions above the licensed number are pruned.
     */
    public void createNewVersionAndUpdatePrevious(TrackedObject lastRegisteredVersion,
                                                  TrackedObject newVersion,
                                                  ProductLicense productLicense,
                                                  boolean batchMode) {
        newVersion.setPreviousVersionId(lastRegisteredVersion.getId());
        newVersion.setGroupId(lastRegisteredVersion.getGroupId());
        // For example, revision 4 is followed by 5; the group id carries over so all versions of
        // an object share it.
        newVersion.setRevision(lastRegisteredVersion.getRevision() + 1);
        objectVersionChangedByGarravanHandler.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(
            newVersion, lastRegisteredVersion.getOrganizationId(), batchMode
        );
        newVersion.serializeAdditionalData();
        // The new version is inserted before the old one is updated, so the old version's
        // nextVersionId refers to a row already written.
        trackedObjectDao.insert(newVersion, batchMode);
        lastRegisteredVersion.setNextVersionId(newVersion.getId());
        lastRegisteredVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredVersion, batchMode);
        // Pruning runs last, once the new version and both version links are written.
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(newVersion, productLicense, batchMode);
    }

    /**
     * Writes the payload of the object (if it has one) and points the object at it.
     */
    public BlobStoreEntry insertPayload(TrackedObject trackedObject, boolean batchMode) {
        BlobStoreEntry payloadEntry = trackedObject.getPayloadEntry();
        // Without a payload entry nothing is written, payloadId stays as it was, and callers
        // report a payload size of 0.
        if (payloadEntry == null) {
            return null;
        }
        // An entry without an organization takes the one of its object.
        if (payloadEntry.getOrganizationId() == null) {
            payloadEntry.setOrganizationId(trackedObject.getOrganizationId());
        }
        // Compression happens only when there are bytes that are not yet compressed, so a
        // compressed entry is stored as it is.
        if (payloadEntry.getPayload() != null && !payloadEntry.isCompressed()) {
            payloadEntry.compressSuppressingIOException();
        }
        blobStoreEntryDao.insert(payloadEntry, batchMode);
        trackedObject.setPayloadId(payloadEntry.getId());
        // The bytes are dropped once stored; the entry is still returned, and callers read
        // getPayloadSize from it.
        payloadEntry.clearPayload();
        return payloadEntry;
    }

    /**
     * Compares the fingerprints of the old and the new payload. Objects without payload never count
     * as equal, since their metadata changed.
     */
    private boolean hasSameContent(TrackedObject oldVersion, TrackedObject newVersion, boolean batchMode) {
        // A missing new payload or an old version without a stored payload counts as changed, so a
        // new version is written.
        if (newVersion.getPayloadEntry() == null || oldVersion.getPayloadId() == null) {
            return false;
        }
        byte[] newPayload = newVersion.getPayloadEntry().getDecompressedPayload();
        String newFingerprint = CpiObjectModel.create(newVersion, newPayload).calculateFingerprint();
        // The fingerprint is kept on the new version, whose additional data is serialized when a
        // new version is stored, so a later comparison can skip loading this payload.
        newVersion.getDeserializedAdditionalData().setFingerprint(newFingerprint);
        String oldFingerprint = oldVersion.getDeserializedAdditionalData().getFingerprint();
        // An old version without a stored fingerprint gets one computed from its payload, which is
        // loaded from the blob store.
        if (oldFingerprint == null) {
            BlobStoreEntry oldPayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(oldVersion.getPayloadId(), oldVersion.getOrganizationId(), batchMode);
            // An old payload id with no blob entry behind it counts as changed.
            if (oldPayloadEntry == null) {
                return false;
            }
            oldFingerprint = CpiObjectModel.create(oldVersion, oldPayloadEntry.getDecompressedPayload()).calculateFingerprint();
        }
        return Objects.equals(oldFingerprint, newFingerprint);
    }
}
