/*
 * Connects tracked objects for CPI design-time artifacts with the remote integration API and the
 * local DAOs. downloadArtifact fetches an artifact's zipped active version;
 * synchronizeSharedResource builds on it, compares the content fingerprint with the stored one
 * and, on a change, writes a payload blob and a new tracked-object version chained to the old one,
 * then prunes old versions. getResourceTrackedObjects and addLinksBetweenObjectsAndResources read
 * and write the parent-to-resource links of an artifact version. Every DAO call passes the
 * caller's batchMode flag through unchanged.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.common.client.IntegrationApi;
import com.garravan.integration.common.client.IntegrationRestClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Design-time CPI artifacts as tracked objects: downloading an artifact's content, reading the
 * resources stored with an artifact, linking an artifact to its resources and refreshing a shared
 * resource (message mapping, script collection, ...) that no package synchronization reached.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiObjectService {

    private final IntegrationRestClient integrationRestClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;

    /**
     * The zipped content of the active design-time version of an artifact.
     */
    public byte[] downloadArtifact(Agent agent, TrackedObjectType objectType, String artifactExternalId) {
        // The tracked object type's enum name selects the artifact type, whose navigation property
        // names the entity set in the path.
        CpiArtifactType artifactType = CpiArtifactType.fromTrackedObjectType(objectType.name());
        // With navigation property P and id X, the request goes to
        // /P(Id='X',Version='active')/$value, with X passed through encodeKey first.
        return integrationRestClient.getBytes(
            requestContextCreationService.createRequestContext(agent),
            IntegrationApi.CPI_PUBLIC,
            String.format("/%s(Id='%s',Version='active')/$value", artifactType.getPackageNavigationProperty(), IntegrationRestClient.encodeKey(artifactExternalId))
        );
    }

    /**
     * The latest versions of the resources and configurations linked to the given artifact version;
     * an empty list for no artifact.
     */
    public List<TrackedObject> getResourceTrackedObjects(TrackedObject trackedObject, boolean batchMode) {
        // A null or unsaved artifact has no links to follow, so no DAO query is made.
        if (trackedObject == null || trackedObject.getId() == null) {
            return new ArrayList<>();
        }
        // Child ids come from the link table; the search below keeps only those of local resource
        // types in the same organization and agent, and only the last version of each.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode);
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        searchCriteria.setAgentId(trackedObject.getAgentId());
        searchCriteria.setTrackedObjectIds(childIds);
        searchCriteria.setObjectTypes(new ArrayList<>(TrackedObjectType.getCpiLocalResourceTypes()));
        searchCriteria.setIsLastObjects(true);
        return new ArrayList<>(trackedObjectDao.searchByCriteria(searchCriteria, batchMode));
    }

    /**
     * Links an artifact version with its resources. A new artifact version gets links to all its
     * resources (new and unchanged); an existing version gets links to the newly inserted resources,
     * or, with rebuildLinksForcefully, has all its links rebuilt.
     */
    public void addLinksBetweenObjectsAndResources(TrackedObject newTrackedObject,
                                                   TrackedObject existingTrackedObject,
                                                   boolean rebuildLinksForcefully,
                                                   List<String> insertedResourceIds,
                                                   List<String> existedResourceIds,
                                                   boolean batchMode) {
        // The LinkedHashSet keeps insertion order and drops an id given in both lists, so no link
        // is added twice in one call.
        Set<String> resourceIds = new LinkedHashSet<>(insertedResourceIds);
        TrackedObject parent;
        // Example with inserted [a] and existed [b]: a new version gets links to a and b; an
        // existing version without forcing gets a link to a only; with forcing, its old links are
        // deleted and then a and b are linked.
        if (newTrackedObject != null) {
            parent = newTrackedObject;
            resourceIds.addAll(existedResourceIds);
        } else {
            // With neither object given this throws NullPointerException before anything is
            // written.
            parent = Objects.requireNonNull(existingTrackedObject, "Either the new or the existing tracked object must be given");
            if (rebuildLinksForcefully) {
                // Deleting first makes the forced rebuild replace the old links instead of adding
                // to them.
                trackedObjectDao.deleteTrackedObjectLinksByParentIds(List.of(parent.getId()), batchMode);
                resourceIds.addAll(existedResourceIds);
            }
        }
        for (String resourceId : resourceIds) {
            trackedObjectDao.addLinkToTrackedObject(new TrackedObjectToTrackedObjectLink(parent.getId(), resourceId), batchMode);
        }
    }

    /**
     * Downloads the current content of a shared resource and stores it as a new version when its
     * fingerprint changed.
     */
    public void synchronizeSharedResource(TrackedObject sharedResource, ProductLicense productLicense, boolean batchMode) {
        // Only shared resource types with an external id can be downloaded; anything else is
        // rejected before any remote call.
        if (!EnumSet.copyOf(TrackedObjectType.getCpiSharedResourceTypes()).contains(sharedResource.getObjectType())
            || sharedResource.getExternalId() == null) {
            throw new ApplicationException(String.format("%s %s is not a shared resource that can be synchronized",
                sharedResource.getObjectType(), sharedResource.getName()));
        }
        // The agent is looked up within the resource's own organization; its request context is
        // needed for the download.
        Agent agent = agentDao.getByIdAndOrganizationId(sharedResource.getAgentId(), sharedResource.getOrganizationId(), batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent of shared resource %s is not found", sharedResource.getName()));
        }
        byte[] payload = downloadArtifact(agent, sharedResource.getObjectType(), sharedResource.getExternalId());
        String fingerprint = CpiObjectModel.create(sharedResource, payload).calculateFingerprint();
        // Unchanged content on a live resource ends here. A deleted resource always gets a new
        // version, even with the same fingerprint, and that version is not deleted.
        if (!sharedResource.isDeleted() && Objects.equals(fingerprint, sharedResource.getDeserializedAdditionalData().getFingerprint())) {
            return;
        }
        // The downloaded zip is stored first, because the id read from this entry after insert
        // becomes the new version's payload id.
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(sharedResource.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(sharedResource.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension("zip");
        // Name and zip extension are serialized into the entry before compressing and inserting
        // it.
        payloadEntry.serializeAdditionalData();
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry, batchMode);

        // The copy keeps identifying fields and gets its own deletion flag, version chain and
        // revision; revision 3 becomes 4, with previousVersionId pointing at the old row.
        TrackedObject newVersion = copyForNewVersion(sharedResource);
        newVersion.setDeleted(false);
        newVersion.setNextVersionId(null);
        newVersion.setPreviousVersionId(sharedResource.getId());
        newVersion.setRevision(sharedResource.getRevision() + 1);
        newVersion.setPayloadId(payloadEntry.getId());
        newVersion.setLastChangeDate(new Date());
        newVersion.getDeserializedAdditionalData().setFingerprint(fingerprint);
        newVersion.serializeAdditionalData();
        trackedObjectDao.insert(newVersion, batchMode);
        // The old version is updated only after the new one is inserted, because it needs the new
        // id as its nextVersionId.
        sharedResource.setNextVersionId(newVersion.getId());
        trackedObjectDao.update(sharedResource, batchMode);
        // Pruning runs last, when the chain already ends at the new version; the license is handed
        // through to it.
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(newVersion, productLicense, batchMode);
    }

    /**
     * Payload, revision, deletion flag and version links are not copied here;
     * synchronizeSharedResource sets them.
     */
    private static TrackedObject copyForNewVersion(TrackedObject source) {
        TrackedObject copy = new TrackedObject();
        copy.setOrganizationId(source.getOrganizationId());
        copy.setAgentId(source.getAgentId());
        copy.setName(source.getName());
        copy.setDisplayedName(source.getDisplayedName());
        copy.setObjectType(source.getObjectType());
        copy.setRegistryType(source.getRegistryType());
        copy.setVersion(source.getVersion());
        copy.setGroupId(source.getGroupId());
        copy.setExternalId(source.getExternalId());
        copy.setExternalVersionId(source.getExternalVersionId());
        copy.setCorrelationExternalId(source.getCorrelationExternalId());
        copy.setCreationDate(source.getCreationDate());
        copy.setChangeBy(source.getChangeBy());
        copy.setAdditionalData(source.getAdditionalData());
        return copy;
    }
}
