/*
 * Builds the synchronization pairs for one Cloud TPM object type. It first gathers the names to
 * compare from the filter and from TPM references of the same type, and returns nothing if a
 * filter names none. It then fetches the remote metadata for those names and searches the stored
 * latest versions with the same names. Each remote object is paired with its stored version by
 * name. The pair also carries the metadata, so attachPayload can reuse it later.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter;

/**
 * Compares the latest metadata of the Cloud TPM objects of one type with the stored latest versions
 * and returns the pairs to synchronize. With a filter only the named objects (and the objects named
 * by TPM references found during this run) are compared, and only those can be reported deleted.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectTypeSynchronizationService {

    private final CloudTpmRetriever cloudTpmRetriever;
    private final TrackedObjectDao trackedObjectDao;

    public List<ObjectVersionsPair> prepareTpmObjectsForSync(Agent agent,
                                                             TrackedObjectType objectType,
                                                             CpiTrackedObjectsSynchronizationFilter filter,
                                                             Set<TpmObjectReference> tpmObjectReferencesThatShouldBeSynchronized) {
        log.debug("#prepareTpmObjectsForSync: agent={}, objectType={}, filter={}", agent, objectType, filter);
        Set<String> objectNames = new HashSet<>();
        // Without a filter the name set stays empty, and it is passed unchanged to both the
        // retrieval and the search.
        if (filter != null) {
            objectNames.addAll(filter.getTrackedObjectNames(objectType));
            // A null reference set is treated as empty.
            for (TpmObjectReference reference : CollectionUtils.emptyIfNull(tpmObjectReferencesThatShouldBeSynchronized)) {
                // References whose type has no mapping give null here, which equals() rejects
                // without an exception.
                if (objectType.equals(CloudTpmTrackedObjectConstants.TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(reference.getObjectType()))) {
                    objectNames.add(reference.getObjectId());
                }
            }
            // A filter that names nothing of this type leaves the type out of the run.
            if (objectNames.isEmpty()) {
                return new ArrayList<>();
            }
        }

        // The remote metadata is fetched once for the whole type, using the collected name set.
        List<TpmObjectMetadata> remoteObjects = cloudTpmRetriever.retrieveTpmObjectsPerType(objectType, objectNames, agent);

        TrackedObjectSearchCriteria searchCriteria = createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            objectType, objectNames, agent.getId(), agent.getOrganizationId()
        );
        // Stored versions are keyed by name, and a later duplicate replaces an earlier one.
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjectDao.searchByCriteria(searchCriteria, true)) {
            lastRegisteredVersionsMap.put(trackedObject.getName(), trackedObject);
        }

        List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
        // This is evaluated once for the type rather than once per object.
        boolean versionedType = TrackedObjectType.getVersionedTpmObjectTypes().contains(objectType);
        for (TpmObjectMetadata remoteObject : remoteObjects) {
            TrackedObject newVersion = CloudTpmTrackedObjectsFactory.createTpmTrackedObject(remoteObject, objectType, agent);
            // The remote object id is kept as the correlation id of the new version.
            newVersion.setCorrelationExternalId(remoteObject.getObjectId());
            ObjectVersionsPair objectVersionsPair = ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, newVersion);
            // This is the metadata that attachPayload serializes instead of fetching it again.
            objectVersionsPair.setCloudAgreementMetadata(remoteObject);
            // Versioned objects keep their versions remotely; every one is compared when synchronized.
            if (versionedType && objectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED) {
                // Only stored objects are promoted to updated. Created pairs keep their type.
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
            preparedObjects.add(objectVersionsPair);
        }
        // This runs after every remote object is paired, with the map of stored versions found by
        // the same name filter.
        ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(preparedObjects, lastRegisteredVersionsMap);
        return preparedObjects;
    }
}
