/*
 * Works out how API Management objects changed since they were last registered, producing one
 * ObjectVersionsPair per change. prepareApiManagementObjectsForSync handles API proxies and key
 * value maps: it loads the stored last versions of one type into a map keyed by name, fetches
 * current metadata through a remote client and builds a new tracked object for each remote item.
 * Each new object is paired with its stored version, which is removed from the map.
 * prepareApiProxyInnerObjectsForSync does the same for the files inside one API proxy, keyed by
 * external id; it wraps each payload in a compressed blob entry and compares payload bytes to
 * detect updates. In both methods, stored versions still left in the map that are not already
 * deleted become OBJECT_IS_DELETED pairs, so setTypeObjectIsDeleted has to run after all matching
 * is done.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.ApiProxyMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * All collaborators arrive through the Lombok-generated constructor for the final fields, and each
 * call works only on its own local lists and maps.
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class ApiManagementTrackedObjectTypeSynchronizationService {

    /**
     * Builds, from an agent, the request context that is passed to both remote clients.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Supplies the API proxy metadata list and the per-inner-object metadata that is keyed by type
     * and file name.
     */
    private final ApiProxyObjectClient apiProxyObjectClient;
    /**
     * Returns every key map entry, encrypted and plain, in one list; the loop below filters them
     * by type.
     */
    private final KeyMapEntriesClient keyMapEntriesClient;
    /**
     * Source of the last registered versions and of the child links that tie inner objects to
     * their proxy.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Reads the stored payload of a last registered inner object so its bytes can be compared with
     * the new file.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The result holds one pair per remote object that passes the filters, plus one
     * OBJECT_IS_DELETED pair per stored, non-deleted version whose name no remote object matched.
     * API_PROXY reads proxy metadata; any other type reads key map entries, and
     * ENCRYPTED_KEY_VALUE_MAP decides whether encrypted or plain ones are kept.
     */
    public List<ObjectVersionsPair> prepareApiManagementObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter
    ) {
        log.debug(
            "#prepareApiManagementObjectsForSync: agent={}, objectType={}, apiManagementTrackedObjectsSynchronizationFilter={}",
            agent.getSystemId(),
            objectType,
            apiManagementTrackedObjectsSynchronizationFilter
        );

        // Every DAO call in this method uses batch mode.
        final boolean BATCH_MODE = true;

        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        List<String> objectNamesToSynchronize = new ArrayList<>();
        // A null filter means no restriction: every object of the type on this agent is
        // considered.
        if (apiManagementTrackedObjectsSynchronizationFilter != null) {
            if (apiManagementTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                log.debug(
                    "preparing of Api Management objects will be skipped for type {}: apiManagementTrackedObjectsSynchronizationFilter: {}",
                    objectType,
                    apiManagementTrackedObjectsSynchronizationFilter
                );
                // Returning before the search also means no deletions are reported for a skipped
                // type.
                return cttPreparedTrackedObjects;
            }
            objectNamesToSynchronize.addAll(apiManagementTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }

        // Get list of specific tracked objects
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        // The name list narrows both the database search and the remote loop. Stored objects
        // outside the filter therefore never enter the map and cannot be reported as deleted. An
        // empty list leaves names unset, so all objects of the type are searched.
        if (CollectionUtils.isNotEmpty(objectNamesToSynchronize)) {
            trackedObjectSearchCriteria.setObjectNames(objectNamesToSynchronize);
        }
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, BATCH_MODE);
        // Keyed by name because remote proxies and key maps are matched by name. The pairing
        // helper removes each matched entry, so whatever remains afterwards is stored objects that
        // no remote item matched.
        Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getName);

        if (TrackedObjectType.API_PROXY.equals(objectType)) {

            // Get all API Proxies meta data
            List<ApiProxyMetaData> apiProxyMetaDataList = apiProxyObjectClient
                .getApiObjectMetaData(requestContextCreationService.createRequestContext(agent));
            log.trace("apiProxyMetaDataList = {}", apiProxyMetaDataList);

            // Each remote proxy yields exactly one pair unless it is excluded by the name filter.
            for (ApiProxyMetaData apiProxyMetaData : apiProxyMetaDataList) {

                // If specific API Proxies are specified in synchronization filter,
                // we must check whether this apiProxyMetaData is in list of specified needed API Proxies
                if (CollectionUtils.isNotEmpty(objectNamesToSynchronize) && !objectNamesToSynchronize.contains(apiProxyMetaData.getName())) {
                    log.debug(
                        "API Proxy {} will not be synchronized because its name not in the list: {}",
                        apiProxyMetaData.getName(),
                        objectNamesToSynchronize
                    );
                    continue;
                }

                // Build newly created object and compare it with last registered version
                TrackedObject newTrackedObjectVersion = ApiManagementTrackedObjectsFactory.createApiProxyTrackedObject(agent, apiProxyMetaData);
                // Besides building the pair, this call removes the stored version from the map
                // when one exists.
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPairForApiProxyOrKeyValueMap(
                    lastRegisteredVersionsMap, newTrackedObjectVersion
                );

                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        } else {
            // Any type other than API_PROXY lands here. All key map entries are fetched once and
            // then filtered locally by modification date, encryption and name.
            List<KeyMapEntryMetaData> keyMapEntryMetaDataList = keyMapEntriesClient
                .getKeyMapEntryMetaDataList(requestContextCreationService.createRequestContext(agent));
            log.trace("keyMapEntryMetaDataList = {}", keyMapEntryMetaDataList);

            // For example, objectType ENCRYPTED_KEY_VALUE_MAP keeps only entries with isEncrypted
            // true, and any other type keeps only unencrypted ones.
            boolean encrypted = TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP.equals(objectType);
            for (KeyMapEntryMetaData keyMapEntryMetaData : keyMapEntryMetaDataList) {
                // Entries without a modification date are never paired. A non-deleted stored
                // version with the same name would therefore stay in the map and be reported as
                // deleted.
                if (keyMapEntryMetaData.getModificationDate() == null) {
                    log.debug(
                        "Key Value Map {} will not be synchronized because it is internal service object: {}",
                        keyMapEntryMetaData.getName(),
                        objectNamesToSynchronize
                    );
                    continue;
                }

                // The search was limited to objectType, so stored versions of the other encryption
                // kind are not in the map, and skipping them here causes no false deletion.
                if (keyMapEntryMetaData.isEncrypted() != encrypted) {
                    continue;
                }

                // If specific Key Value Maps are specified in synchronization filter,
                // we must check whether this keyMapEntryMetaData is in list of specified needed Key Value Maps
                if (CollectionUtils.isNotEmpty(objectNamesToSynchronize) && !objectNamesToSynchronize.contains(keyMapEntryMetaData.getName())) {
                    log.debug(
                        "Key Value Map {} will not be synchronized because its name not in the list: {}",
                        keyMapEntryMetaData.getName(),
                        objectNamesToSynchronize
                    );
                    continue;
                }

                // The factory builds the new version from the entry's metadata; pairing follows
                // the same name rules as for proxies.
                TrackedObject newTrackedObjectVersion = ApiManagementTrackedObjectsFactory.createKeyValueMapTrackedObject(agent, keyMapEntryMetaData);
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPairForApiProxyOrKeyValueMap(
                    lastRegisteredVersionsMap, newTrackedObjectVersion
                );

                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        // Runs only after both loops have removed every matched entry, so just unmatched stored
        // objects turn into deletions.
        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap);

        return cttPreparedTrackedObjects;
    }

    /**
     * Builds pairs for the files inside one API proxy. When the proxy pair is OBJECT_IS_DELETED,
     * no remote call is made and every non-deleted stored child becomes a deletion. A file that
     * fails is appended to failedSynchronizationResults and left out of the result, and the loop
     * goes on with the next file.
     */
    public List<ObjectVersionsPair> prepareApiProxyInnerObjectsForSync(
        Agent agent, ObjectVersionsPair apiProxyObjectVersionsPair,
        ApiProxyModel apiProxyModel, List<CttObjectSynchronizationResult> failedSynchronizationResults
    ) {
        final boolean BATCH_MODE = true;

        // A deleted proxy pair carries only an old version, so its group id is used to find the
        // children; otherwise the new version's group id is used.
        List<String> apiProxyChildrenIds = !ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(apiProxyObjectVersionsPair.getType())
            ? trackedObjectDao.getAllChildLinksByGroupId(apiProxyObjectVersionsPair.getNewVersionObject().getGroupId(), BATCH_MODE)
            : trackedObjectDao.getAllChildLinksByGroupId(apiProxyObjectVersionsPair.getOldVersionObject().getGroupId(), BATCH_MODE);

        // Get list of last registered children
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(apiProxyChildrenIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, BATCH_MODE);
        // Inner objects are matched by external id, which the factory sets on each new inner
        // object, not by name.
        Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getExternalId);

        List<ObjectVersionsPair> preparedInnerObjects = new ArrayList<>();
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(apiProxyObjectVersionsPair.getType())) {
            // Only these inner object types are requested, which limits the metadata fetch.
            Set<String> innerObjectTypes = apiProxyModel.getInnerObjectTypes();

            Map<String, ApiProxyMetaData> apiObjectMetaDataForInnerObjects = apiProxyObjectClient
                .getApiObjectMetaDataForInnerObjects(
                    requestContextCreationService.createRequestContext(agent),
                    apiProxyModel.getApiManagementObjectName(),
                    innerObjectTypes
                );

            // The new proxy version serves as the parent of every inner object built in the loop.
            TrackedObject apiProxyTrackedObject = apiProxyObjectVersionsPair.getNewVersionObject();

            // Iterating through all inner objects
            Map<String, byte[]> fileNameToPayloadMap = apiProxyModel.getInnerApiProxyObjects();
            for (Map.Entry<String, byte[]> entry : fileNameToPayloadMap.entrySet()) {

                String fileNameWithLocation = entry.getKey();

                // For example, "a/Policy/check.xml" gives "check.xml"; a path with no "/" gives an
                // empty string.
                String fileNameWithExtension = StringUtils.substringAfterLast(fileNameWithLocation, "/");
                // Returns null when the remote metadata has no entry for this file, and null is
                // passed on to the factory as is.
                ApiProxyMetaData apiProxyMetaData = apiObjectMetaDataForInnerObjects.get(
                    String.format(
                        "%s|%s",
                        ApiProxyModel.getInnerObjectByFileNameWithLocation(fileNameWithLocation),
                        StringUtils.substringBeforeLast(fileNameWithExtension, ".")
                    )
                );

                // Built before the try so the catch can use its external id, name and type.
                TrackedObject apiProxyInnerObject = ApiManagementTrackedObjectsFactory
                    .createApiProxyInnerObject(agent, apiProxyTrackedObject, apiProxyMetaData, fileNameWithLocation, null);

                // Read before pairing removes it from the map, so the failure record below can
                // still use its group id.
                TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.get(apiProxyInnerObject.getExternalId());

                ObjectVersionsPair objectVersionsPair = null;
                try {
                    // A path without "/" has no second segment and throws; the catch below records
                    // that as a failed result.
                    TrackedObjectType trackedObjectType = determineTrackedObjectType(fileNameWithLocation);
                    // Inner objects of an unsupported type are skipped
                    apiProxyInnerObject.setObjectType(trackedObjectType);
                    // A skipped file leaves its stored version in the map, so a non-deleted stored
                    // version becomes OBJECT_IS_DELETED.
                    if (trackedObjectType == null) {
                        log.warn("Unsupported inner object was skipped for API proxy {}: {}", apiProxyTrackedObject.getName(), fileNameWithExtension);
                        continue;
                    }

                    // A missing payload is thrown so the catch below records it as a failed
                    // result. The catch also removes its last registered version from the map.
                    if (entry.getValue() == null) {
                        throw new ApplicationException(String.format("Cannot find payload for %s", fileNameWithLocation));
                    }

                    // Compression can throw IOException, which the catch below records as a failed
                    // result.
                    BlobStoreEntry payloadEntry = createBlobStoreEntryForInnerObject(fileNameWithExtension, entry.getValue(), agent.getOrganizationId());

                    apiProxyInnerObject.setPayloadId(payloadEntry.getId());
                    apiProxyInnerObject.setPayloadEntry(payloadEntry);

                    // For policies, the first KeyValueMapOperations element is scanned for its
                    // mapIdentifier within one line. For example, <KeyValueMapOperations
                    // async="false" mapIdentifier="rates"> stores "rates" as the key value map
                    // name.
                    if (TrackedObjectType.API_POLICY.equals(trackedObjectType)) {
                        String xmlFile = new String(entry.getValue(), StandardCharsets.UTF_8);
                        Pattern keyValueMapNamePattern = Pattern.compile("<KeyValueMapOperations .*mapIdentifier=\"(.*?)\"");
                        Matcher matcher = keyValueMapNamePattern.matcher(xmlFile);
                        if (matcher.find()) {
                            apiProxyInnerObject.getDeserializedAdditionalData().setKeyValueMapName(matcher.group(1));
                            apiProxyInnerObject.serializeAdditionalData();
                        }
                    }

                    // Stored inner objects are compared by payload only when the proxy itself was
                    // created or updated; otherwise their pair gets no type.
                    boolean apiProxyWasCreatedOrUpdated = Arrays
                        .asList(ObjectVersionsPair.Type.OBJECT_IS_CREATED, ObjectVersionsPair.Type.OBJECT_IS_UPDATED)
                        .contains(apiProxyObjectVersionsPair.getType());

                    // Compare it with last registered version
                    objectVersionsPair = buildObjectVersionsPairForApiProxyInnerObject(
                        lastRegisteredVersionsMap, apiProxyInnerObject, apiProxyWasCreatedOrUpdated, BATCH_MODE
                    );
                    // Only pairs built without error reach the result list.
                    preparedInnerObjects.add(objectVersionsPair);
                } catch (Exception ex) {
                    // Removing the entry keeps a failed object from also being reported as
                    // deleted.
                    lastRegisteredVersionsMap.remove(apiProxyInnerObject.getExternalId());
                    log.debug(
                        "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}, file mane {}. Cause: {}",
                        apiProxyInnerObject, lastRegisteredVersion, RegistryType.API_MANAGEMENT.getTitle(), agent, fileNameWithExtension, ex
                    );
                    // The group id comes from the stored version when there is one, and the first
                    // flag is true when nothing was registered before. The root cause message of
                    // the exception is recorded.
                    failedSynchronizationResults.add(
                        new CttObjectSynchronizationResult(
                            apiProxyInnerObject.getId(),
                            null,
                            apiProxyInnerObject.getName(),
                            apiProxyInnerObject.getObjectType(),
                            lastRegisteredVersion != null ? lastRegisteredVersion.getGroupId() : apiProxyInnerObject.getGroupId(),
                            lastRegisteredVersion == null,
                            false,
                            true,
                            ExceptionUtils.getRootCauseMessage(ex)
                        )
                    );
                }
            }
        }

        // For a deleted proxy nothing was removed from the map, so every non-deleted stored child
        // turns into a deletion here.
        setTypeObjectIsDeleted(preparedInnerObjects, lastRegisteredVersionsMap);

        return preparedInnerObjects;
    }

    /**
     * Appends to the given list in place. Versions already marked deleted are skipped, so a
     * deletion is not reported again.
     */
    private void setTypeObjectIsDeleted(List<ObjectVersionsPair> cttPreparedTrackedObjects, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }
    }

    /**
     * An unknown name gives OBJECT_IS_CREATED. With both change dates present, a newer new date
     * gives OBJECT_IS_UPDATED and an equal or older one leaves the type unset; for example, stored
     * 10:00 and new 10:05 is updated. With a date missing, proxies get UNDEFINED and key value
     * maps get no type.
     */
    private ObjectVersionsPair buildObjectVersionsPairForApiProxyOrKeyValueMap(
        Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion
    ) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        // A created object has no stored version, so nothing is removed from the map.
        if (!lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            return objectVersionsPair;
        }

        // Removing the entry keeps setTypeObjectIsDeleted from turning a matched object into a
        // deletion.
        TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
        objectVersionsPair.setOldVersionObject(lastRegisteredVersion);

        // Compare last change dates; an API Proxy without them gets the type UNDEFINED
        Date newLastChangeDate = newTrackedObjectVersion.getLastChangeDate();
        Date oldLastChangeDate = lastRegisteredVersion.getLastChangeDate();
        if (newLastChangeDate != null && oldLastChangeDate != null) {
            if (newLastChangeDate.after(oldLastChangeDate)) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else if (TrackedObjectType.API_PROXY.equals(newTrackedObjectVersion.getObjectType())) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.UNDEFINED);
        }
        return objectVersionsPair;
    }

    /**
     * An unmatched external id gives OBJECT_IS_CREATED. A matched one gets OBJECT_IS_UPDATED only
     * when the proxy changed and the payload check returns true; otherwise it keeps no type.
     */
    private ObjectVersionsPair buildObjectVersionsPairForApiProxyInnerObject(
        Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion,
        boolean apiProxyWasCreatedOrUpdated, boolean batchMode
    ) {

        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getExternalId())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getExternalId());

            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);

            // Short-circuiting means the stored payload is loaded only when the proxy was created
            // or updated.
            if (apiProxyWasCreatedOrUpdated && checkIfApiProxyInnerObjectHasNewerVersion(lastRegisteredVersion, newTrackedObjectVersion, batchMode)) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }

        return objectVersionsPair;
    }

    /**
     * Compares the payloads of both versions of an API proxy inner object.
     *
     * @param lastRegisteredVersion           the last registered version of object
     * @param newTrackedObjectVersion         the new version of object
     * @param batchMode                       whether the DAO call runs in batch mode
     * @return true if the payloads differ or lastRegisteredVersion is deleted
     */
    private boolean checkIfApiProxyInnerObjectHasNewerVersion(TrackedObject lastRegisteredVersion, TrackedObject newTrackedObjectVersion, boolean batchMode) {
        // Both payloads are decompressed before the byte comparison. For example, identical bytes
        // still return true when the stored version is marked deleted, so a returning object is
        // reported as updated.
        try {
            BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao
                .getByIdAndOrganizationId(lastRegisteredVersion.getPayloadId(), lastRegisteredVersion.getOrganizationId(), batchMode);
            // The new payload was compressed in createBlobStoreEntryForInnerObject and is
            // decompressed in place here, so it stays decompressed after this method returns.
            lastRegisteredObjectVersionPayload.decompress();
            newTrackedObjectVersion.getPayloadEntry().decompress();
            boolean versionsAreEquals = Arrays.equals(
                lastRegisteredObjectVersionPayload.getPayload(),
                newTrackedObjectVersion.getPayloadEntry().getPayload()
            );
            // Only the stored payload's bytes are cleared once compared; the new entry keeps its
            // payload.
            lastRegisteredObjectVersionPayload.clearPayload();
            return !versionsAreEquals || lastRegisteredVersion.isDeleted();
        } catch (IOException ex) {
            log.debug("Cannot checkIfApiProxyInnerObjectHasNewerVersion: ", ex);
            // Wrapping the IOException as ApplicationException lets it reach the caller's catch,
            // which records the file as failed.
            throw new ApplicationException("Cannot checkIfApiProxyInnerObjectHasNewerVersion: ", ex);
        }
    }

    /**
     * Maps the second path segment to a type. For example, "x/APIResource/r.json" gives
     * API_RESOURCE, and an unlisted segment gives null, which the caller treats as unsupported.
     */
    private TrackedObjectType determineTrackedObjectType(String fileNameWithLocation) {
        String[] sourcePath = fileNameWithLocation.split("/");
        TrackedObjectType type;
        switch (sourcePath[1]) {
            case "APIProxyEndPoint":
                type = TrackedObjectType.API_PROXY_ENDPOINT;
                break;
            case "APIResource":
                type = TrackedObjectType.API_RESOURCE;
                break;
            case "APITargetEndPoint":
                type = TrackedObjectType.API_TARGET_ENDPOINT;
                break;
            case "Documentation":
                type = TrackedObjectType.API_DOCUMENTATION;
                break;
            case "FileResource":
                type = TrackedObjectType.API_FILE_RESOURCE;
                break;
            case "Policy":
                type = TrackedObjectType.API_POLICY;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }

    /**
     * Only builds the entry in memory; this method does not store it. The payload is kept
     * compressed, and the file name is split at its last dot, so "check.xml" gives name "check"
     * and extension "xml", while "README" gives name "README" and an empty extension.
     */
    private BlobStoreEntry createBlobStoreEntryForInnerObject(String fileNameWithExtension, byte[] payload, String organizationId) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());

        payloadEntry.getDeserializedAdditionalData().setName(StringUtils.substringBeforeLast(fileNameWithExtension, "."));
        payloadEntry.getDeserializedAdditionalData().setExtension(StringUtils.substringAfterLast(fileNameWithExtension, "."));
        // Writes the name and extension, set through the deserialized view, back into the entry's
        // additional data.
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

}
