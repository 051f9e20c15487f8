/*
 * Keeps locally tracked versions of CLOUD_MIG and CLOUD_MAG objects in step with the versions
 * reported remotely by the two TPM clients, by overriding the hooks of an abstract
 * versioned-object synchronization service. Local versions of one object are looked up by
 * correlation external id and keyed by correlation external version id. Remote versions are
 * fetched and sorted by version, then by modified date. Each remote version is matched to a local
 * one by removing it from that map, so only unmatched local versions remain afterwards. A match is
 * downloaded again and overwritten only when its status or date changed or it is deleted; a remote
 * version with no match becomes a new tracked object with a new payload blob.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService extends AbstractCloudTpmVersionedObjectSynchronizationService<IntegrationAdvisoryObjectVersion> {

    /**
     * Chosen by object type: migClient serves CLOUD_MIG and magClient serves CLOUD_MAG, both for
     * version lists and for raw payload downloads.
     */
    private final MigClient migClient;
    private final MagClient magClient;

    public CloudTpmIntegrationAdvisoryTrackedObjectSynchronizationService(
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectsSynchronizationProcessManager synchronizationProcessManager,
        CloudTpmSynchronizationUtilsService cloudTpmSynchronizationUtilsService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        RequestContextCreationService requestContextCreationService,
        ApplicationEventPublisher eventPublisher,
        MigClient migClient,
        MagClient magClient
    ) {
        super(trackedObjectDao, blobStoreEntryDao, synchronizationProcessManager,
            cloudTpmSynchronizationUtilsService, trackedObjectDeletionService,
            requestContextCreationService, eventPublisher);
        this.migClient = migClient;
        this.magClient = magClient;
    }

    @Override
    protected String resolveObjectIdentifier(TrackedObject oldVersion, TrackedObject newVersion) {
        return newVersion != null ? newVersion.getCorrelationExternalId() : oldVersion.getCorrelationExternalId();
    }

    @Override
    protected List<TrackedObject> getExistingVersions(String identifier, TrackedObjectType objectType, Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setCorrelationExternalIds(Collections.singletonList(identifier));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    @Override
    protected Map<String, TrackedObject> buildExistingVersionMap(List<TrackedObject> existingVersions) {
        return Utils.buildIdToObjectMap(existingVersions, TrackedObject::getCorrelationExternalVersionId);
    }

    @Override
    protected List<IntegrationAdvisoryObjectVersion> fetchRemoteVersions(RequestContext requestContext, ObjectVersionsPair objectVersionsPair, TrackedObjectType objectType) {
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        TrackedObject oldVersion = objectVersionsPair.getOldVersionObject();
        String externalId = newVersion != null ? newVersion.getExternalId() : oldVersion.getExternalId();
        List<IntegrationAdvisoryObjectVersion> versions = new ArrayList<>();
        switch (objectType) {
            case CLOUD_MIG -> versions.addAll(migClient.getMigVersions(requestContext, externalId));
            case CLOUD_MAG -> versions.addAll(magClient.getMagVersions(requestContext, externalId));
            // Only CLOUD_MIG and CLOUD_MAG have clients here; any other type fails immediately.
            default -> throw new IllegalStateException("Unexpected object type: %s".formatted(objectType));
        }
        return versions.stream()
            .sorted(getIntegrationAdvisoryObjectVersionComparator())
            .toList();
    }

    @Override
    protected TrackedObject getCurrentVersion(Map<String, TrackedObject> existingVersionMap, IntegrationAdvisoryObjectVersion remoteVersion) {
        return existingVersionMap.remove(remoteVersion.getImportCorrelationObjectId());
    }

    @Override
    protected NewVersionResult createNewVersionFromRemote(
        IntegrationAdvisoryObjectVersion remoteVersion,
        Agent agent,
        String groupId,
        RequestContext requestContext,
        boolean batchMode
    ) {
        // Translates by constant name, so TrackedObjectType needs a constant named like the remote
        // type; otherwise valueOf throws IllegalArgumentException.
        TrackedObjectType objectType = TrackedObjectType.valueOf(remoteVersion.getObjectType().name());
        // The payload is downloaded before anything is created or inserted, so a failed download
        // leaves nothing stored by this method.
        PayloadDownloadResult payloadDownloadResult = downloadPayload(requestContext, objectType, remoteVersion.getVersionId());
        TrackedObject newVersion = createTrackedObject(remoteVersion, agent, groupId);
        // The raw payload string is stored as UTF-8 bytes under the agent's organization.
        BlobStoreEntry blobStoreEntry = CloudTpmTrackedObjectsFactory.createBlobStoreEntry(
            payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8), agent.getOrganizationId()
        );
        linkTrackedObjectWithBlobStoreEntry(newVersion, blobStoreEntry);
        insertNewVersionAndPayload(newVersion, blobStoreEntry, batchMode);

        // The metrics carry the download time in nanoseconds, measured in downloadPayload, and the
        // payload size.
        return new NewVersionResult(
            newVersion,
            new VersionDownloadMetrics(
                payloadDownloadResult.getDownloadTime(),
                payloadDownloadResult.getPayloadSize()
            )
        );
    }

    @Override
    protected boolean hasVersionChanged(TrackedObject currentVersion, IntegrationAdvisoryObjectVersion remoteVersion) {
        return !Objects.equals(currentVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus(), remoteVersion.getStatus()) ||
            !Objects.equals(currentVersion.getLastChangeDate(), remoteVersion.getModifiedDate()) ||
            currentVersion.isDeleted();
    }

    @Override
    protected UpdateVersionResult updateExistingVersion(
        TrackedObject currentVersion,
        IntegrationAdvisoryObjectVersion remoteVersion,
        Agent agent,
        RequestContext requestContext,
        boolean batchMode
    ) {
        // The type comes from the stored object, not from the remote version.
        TrackedObjectType objectType = currentVersion.getObjectType();
        PayloadDownloadResult payloadDownloadResult = downloadPayload(requestContext, objectType, remoteVersion.getVersionId());
        // The existing blob entry is reused and its payload replaced, so the tracked object keeps
        // the same payload id.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(currentVersion.getPayloadId(), currentVersion.getOrganizationId(), batchMode);
        blobStoreEntry.setPayload(payloadDownloadResult.getRawPayload().getBytes(StandardCharsets.UTF_8));
        // The new bytes are uncompressed. The flag is cleared so the entry matches those bytes,
        // then they are compressed again, so a compressed entry stays compressed.
        if (blobStoreEntry.isCompressed()) {
            blobStoreEntry.setCompressed(false);
            blobStoreEntry.compressSuppressingIOException();
        }
        blobStoreEntryDao.update(blobStoreEntry, batchMode);

        // Revives a soft-deleted object and copies the remote ids, name, author, date and status
        // onto the stored version.
        currentVersion.setDeleted(false);
        currentVersion.setExternalId(remoteVersion.getObjectId());
        currentVersion.setExternalVersionId(remoteVersion.getVersionId());
        currentVersion.setDisplayedName(remoteVersion.getName());
        currentVersion.setChangeBy(remoteVersion.getModifiedBy());
        currentVersion.setLastChangeDate(remoteVersion.getModifiedDate());
        currentVersion.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(remoteVersion.getStatus());
        // Only MAG versions carry references, and this cast relies on the remote version of a
        // CLOUD_MAG object being a MagVersion.
        if (currentVersion.getObjectType() == TrackedObjectType.CLOUD_MAG) {
            currentVersion.getDeserializedAdditionalData().setLinkedTrackedObjectNames(
                CloudTpmTrackedObjectsFactory.collectMagVersionReferences((MagVersion) remoteVersion, currentVersion.getId())
            );
        }
        // Changes made to the deserialized additional data are written back into its serialized
        // form before the update, so the update stores them.
        currentVersion.serializeAdditionalData();
        trackedObjectDao.update(currentVersion, batchMode);

        return new UpdateVersionResult(
            new VersionDownloadMetrics(
                payloadDownloadResult.getDownloadTime(),
                payloadDownloadResult.getPayloadSize()
            )
        );
    }

    @Override
    protected TrackedObject createTrackedObject(IntegrationAdvisoryObjectVersion remoteVersion, Agent agent, String groupId) {
        return CloudTpmTrackedObjectsFactory.createIntegrationAdvisoryTrackedObject(remoteVersion, groupId, agent);
    }

    @Override
    protected Comparator<TrackedObject> getTrackedObjectVersionComparator() {
        return Comparator.comparing(TrackedObject::getVersion, this::compareVersions)
            .thenComparing(TrackedObject::getLastChangeDate);
    }

    private Comparator<IntegrationAdvisoryObjectVersion> getIntegrationAdvisoryObjectVersionComparator() {
        return Comparator.comparing(IntegrationAdvisoryObjectVersion::getVersion, this::compareVersions)
            .thenComparing(IntegrationAdvisoryObjectVersion::getModifiedDate);
    }

    /**
     * Only the client call is timed, with System.nanoTime, so the reported download time is in
     * nanoseconds and excludes building the result.
     */
    private PayloadDownloadResult downloadPayload(RequestContext requestContext, TrackedObjectType objectType, String versionId) {
        long startTime = System.nanoTime();
        String payload = switch (objectType) {
            case CLOUD_MIG -> migClient.getRawById(requestContext, versionId);
            case CLOUD_MAG -> magClient.getRawById(requestContext, versionId);
            default -> throw new IllegalStateException("Unexpected object type: %s".formatted(objectType));
        };
        long downloadTime = System.nanoTime() - startTime;
        return CloudTpmTrackedObjectsFactory.createPayloadDownloadResult(payload, downloadTime);
    }

}
