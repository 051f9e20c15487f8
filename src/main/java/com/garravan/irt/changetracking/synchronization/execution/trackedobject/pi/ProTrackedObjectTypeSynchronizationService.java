/*
 * Compares the objects an agent returns through the simple query client with the latest stored
 * tracked objects of the same type, matched by name, and produces ObjectVersionsPair values for
 * the synchronization. Both public methods build a candidate TrackedObject from each remote object
 * and let ObjectVersionsPairFactory classify it against the stored map. For created or updated
 * pairs, the object's XML is read, stored as payload, and its ref elements become name links.
 * Referenced repository objects and child objects are collected into sets supplied by the caller.
 * The newest change date per type is merged into a shared map under that map's lock.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.ObjectVersionsPairFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.dto.ProCompoundEsrObjectTypeSynchronizationContext;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.SimpleQueryResultRow;
import com.garravan.irt.pro.util.SimpleQueryRequestUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

import static com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter;

/**
 * Prepares PI/PO objects (ESR and Integration Directory) for synchronization: the remote objects
 * of a type are read through the simple query interface and paired with the latest stored
 * versions by name. Objects that are new or changed (or all, when forced) get their XML as payload;
 * the objects their XML refers to become name links of the tracked object, and referenced
 * repository objects are handed back so that used SAP objects can be synchronized afterwards.
 * Child repository objects (operations, ...) are prepared together with their parent type.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectTypeSynchronizationService {

    /**
     * Value of changeBy that marks delivered objects. It is compared on both remote objects and
     * stored versions.
     */
    private static final String SAP_USER = "sap";

    private final ProTrackedObjectsService proTrackedObjectsService;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final TrackedObjectDao trackedObjectDao;

    /**
     * With nonSapObjectsOnly the objects changed by "sap" are left out (they are synchronized
     * only when used, see {@link #prepareSapProObjectForSync}) and their stored versions are not
     * reported deleted. linkedObjectsToSynchronize and processedExternalObjectAndSwcIds may be
     * null; when given they receive the referenced repository objects and the "id|SWC id" keys of
     * the prepared objects. Repository objects of a type that share an object id across software
     * components are skipped and put into duplicateProObjectsMap.
     */
    public List<ObjectVersionsPair> prepareProObjectsForSync(Agent agent,
                                                             RegistryType registryType,
                                                             TrackedObjectType objectType,
                                                             Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                             ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                             boolean nonSapObjectsOnly,
                                                             Set<ProObject> linkedObjectsToSynchronize,
                                                             Set<String> processedExternalObjectAndSwcIds,
                                                             boolean synchronizeAllDependentSapObjectsRecursively,
                                                             Map<String, List<ProObject>> duplicateProObjectsMap) {
        log.debug("#prepareProObjectsForSync: agent={}, registry={}, objectType={}, nonSapObjectsOnly={}", agent, registryType, objectType, nonSapObjectsOnly);
        List<ObjectVersionsPair> preparedObjects = new ArrayList<>();
        // A type without a query type id is never read remotely. Each stored version is passed as
        // both halves of a pair, and there is no payload read, duplicate check or change date for
        // it.
        if (SimpleQueryRequestUtils.getXiTypeIdByObjectType(objectType) == null) {
            // Transports are not offered by the query interface: the stored ones are kept.
            for (TrackedObject storedObject : loadLastRegisteredVersions(agent, objectType).values()) {
                preparedObjects.add(new ObjectVersionsPair(storedObject, storedObject));
            }
            return preparedObjects;
        }

        // A null context means that no pair is forced.
        boolean forciblyProcessNotUpdated = objectTypeSynchronizationContext != null
            && objectTypeSynchronizationContext.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects();
        // Forcing of child types works only with the compound ESR context subtype. With any other
        // context, forciblyProcessChildren stays false.
        boolean forciblyProcessChildren = objectTypeSynchronizationContext instanceof ProCompoundEsrObjectTypeSynchronizationContext compoundContext
            && compoundContext.isForciblyProcessChildObjectsForNotUpdatedObjects();

        // The requested type is handled first, then its child types from the parent-to-child map.
        // The pairs of all of them go into one list, and childType marks the later ones.
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        objectTypes.add(objectType);
        objectTypes.addAll(TrackedObjectType.getParentTypeToChildTypeMap().getOrDefault(objectType, Set.of()));
        for (TrackedObjectType type : objectTypes) {
            boolean childType = !type.equals(objectType);
            Map<String, TrackedObject> lastRegisteredVersionsMap = loadLastRegisteredVersions(agent, type);
            if (nonSapObjectsOnly) {
                // Stored versions by SAP_USER are dropped before pairing, so they never stay
                // behind as unmatched stored versions at the end of the loop.
                lastRegisteredVersionsMap.values().removeIf(storedObject -> SAP_USER.equals(storedObject.getChangeBy()));
            }
            List<ObjectVersionsPair> typePairs = new ArrayList<>();
            Date lastChangeDate = null;
            List<ProObject> proObjects = proTrackedObjectsService.queryProObjects(agent, type);
            // The same filter on the remote side keeps both sides in step, so a filtered remote
            // object is not paired with a stored version that was removed.
            proObjects.removeIf(proObject -> nonSapObjectsOnly && SAP_USER.equals(proObject.getChangeBy()));
            // Only repository objects are grouped, by "type|id". Once the groups of size one are
            // removed, every remaining key names an id that at least two remote objects share; for
            // example, two objects with id X give key "T|X" holding both. duplicateProObjectsMap
            // is written without a null check, so the caller must pass a map.
            Map<String, List<ProObject>> repositoryObjectsById = proObjects.stream().filter(ESRepositoryObject.class::isInstance)
                .collect(Collectors.groupingBy(proObject -> type + "|" + proObject.getId()));
            repositoryObjectsById.values().removeIf(sameIdObjects -> sameIdObjects.size() < 2);
            duplicateProObjectsMap.putAll(repositoryObjectsById);
            for (ProObject proObject : proObjects) {
                // The key is rebuilt exactly as in the grouping above, so a skipped object never
                // reaches buildPair. Its stored entry is removed by name, which is also the key
                // used by loadLastRegisteredVersions.
                if (repositoryObjectsById.containsKey(type + "|" + proObject.getId())) {
                    // Skipped: its stored version is neither updated nor reported deleted.
                    lastRegisteredVersionsMap.remove(proObject.getName());
                    continue;
                }
                ObjectVersionsPair pair = buildPair(agent, proObject, lastRegisteredVersionsMap);
                // A not updated pair is promoted when forcing applies to all objects, or when the
                // current type is a child type and children are forced.
                if (pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED && (forciblyProcessNotUpdated || (childType && forciblyProcessChildren))) {
                    // The content decides later whether a new version is stored.
                    pair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
                if (pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_CREATED || pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_UPDATED) {
                    // Only created or updated pairs cost a remote read of the object XML.
                    // linkedObjectsToSynchronize may be null here, and then no referenced objects
                    // are collected.
                    attachPayloadAndLinks(agent, proObject, pair.getNewVersionObject(), linkedObjectsToSynchronize);
                }
                // The key comes from getIdAndSwcId and is added for every paired object, whatever
                // the pair type, but not for skipped duplicates.
                if (processedExternalObjectAndSwcIds != null) {
                    processedExternalObjectAndSwcIds.add(proObject.getIdAndSwcId());
                }
                // Keeps the latest change date among this type's remote objects. Null dates are
                // ignored, so a type whose objects all lack dates records nothing.
                if (proObject.getLastChangeDate() != null && (lastChangeDate == null || proObject.getLastChangeDate().after(lastChangeDate))) {
                    lastChangeDate = proObject.getLastChangeDate();
                }
                typePairs.add(pair);
            }
            // Whatever stays in the stored map after the removals above is handed to the factory
            // together with this type's pairs. That is why skipped duplicates and filtered
            // SAP_USER versions are removed first.
            ObjectVersionsPairFactory.createDeletedObjectVersionsPairsForNotFoundObjects(typePairs, lastRegisteredVersionsMap);
            preparedObjects.addAll(typePairs);
            // Called once per type, so each child type gets its own entry under its own enum name.
            rememberLastChangeDate(updatedAgentObjectTypeToLastChangeDateEntries, type, lastChangeDate);
        }
        log.debug("{} {} objects of agent {} were prepared", preparedObjects.size(), objectType, agent.getSystemId());
        return preparedObjects;
    }

    /**
     * Prepares one repository object that a synchronized object refers to. The object is looked up
     * in its SWC version and then in the underlying ones of swcIdsMapping. Its children are added
     * to linkedObjectsToSynchronize, and with synchronizeAllDependentSapObjectsRecursively also the
     * repository objects it refers to. An object found neither remotely nor stored gives a pair
     * without versions.
     */
    public ObjectVersionsPair prepareSapProObjectForSync(Agent agent,
                                                         ESRepositoryObject sapObject,
                                                         Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                         Set<ProObject> linkedObjectsToSynchronize,
                                                         Map<String, LinkedHashSet<String>> swcIdsMapping,
                                                         boolean synchronizeAllDependentSapObjectsRecursively) {
        log.debug("#prepareSapProObjectForSync: agent={}, object={}", agent, sapObject);
        // The candidate SWC ids are the object's own first, then the mapped ones in the
        // LinkedHashSet's order. The first SWC that yields a match wins, even if a later SWC also
        // has one.
        List<String> candidateSwcIds = new ArrayList<>();
        candidateSwcIds.add(sapObject.getSoftwareComponentVersionId());
        if (swcIdsMapping != null && swcIdsMapping.containsKey(sapObject.getSoftwareComponentVersionId())) {
            candidateSwcIds.addAll(swcIdsMapping.get(sapObject.getSoftwareComponentVersionId()));
        }
        // All remote objects of the type are read once and scanned again for each candidate SWC
        // id.
        List<ProObject> remoteObjectsOfType = proTrackedObjectsService.queryProObjects(agent, sapObject.getObjectType());
        ESRepositoryObject remoteObject = null;
        for (String swcId : candidateSwcIds) {
            for (ProObject candidate : remoteObjectsOfType) {
                ESRepositoryObject esCandidate = candidate.as(ESRepositoryObject.class);
                // Within one SWC the first candidate that isSameObject accepts is taken, and the
                // break leaves only the inner loop; the check after the loop ends the outer one.
                if (Objects.equals(swcId, esCandidate.getSoftwareComponentVersionId()) && isSameObject(sapObject, esCandidate)) {
                    remoteObject = esCandidate;
                    break;
                }
            }
            if (remoteObject != null) {
                break;
            }
        }

        // Stored versions are looked up by name. This happens only after the remote search,
        // because the not-found branch needs them too.
        Map<String, TrackedObject> lastRegisteredVersionsMap = loadLastRegisteredVersions(agent, sapObject.getObjectType());
        // When nothing is found remotely, no payload is read, no children are queued and no change
        // date is recorded. The pair stays empty unless a stored, not yet deleted version exists,
        // which is then reported deleted.
        if (remoteObject == null) {
            TrackedObject storedObject = lastRegisteredVersionsMap.get(sapObject.getName());
            ObjectVersionsPair pair = new ObjectVersionsPair();
            if (storedObject != null && !storedObject.isDeleted()) {
                pair.setOldVersionObject(storedObject);
                pair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
            }
            return pair;
        }

        ObjectVersionsPair pair = buildPair(agent, remoteObject, lastRegisteredVersionsMap);
        if (pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_CREATED || pair.getType() == ObjectVersionsPair.Type.OBJECT_IS_UPDATED) {
            // Referenced repository objects are collected only in recursive mode, since passing
            // null turns collection off in attachPayloadAndLinks.
            attachPayloadAndLinks(agent, remoteObject, pair.getNewVersionObject(), synchronizeAllDependentSapObjectsRecursively ? linkedObjectsToSynchronize : null);
        }
        // Children whose parent key matches are queued whatever the pair type. The child query
        // runs once per child type, and linkedObjectsToSynchronize is used without a null check
        // whenever the type has children.
        for (TrackedObjectType childType : TrackedObjectType.getParentTypeToChildTypeMap().getOrDefault(sapObject.getObjectType(), Set.of())) {
            String parentKey = ProTrackedObjectsService.buildParentKey(remoteObject);
            for (ProObject child : proTrackedObjectsService.queryProObjects(agent, childType)) {
                if (parentKey.equals(ProTrackedObjectsService.buildParentKey(child.as(ESRepositoryObject.class)))) {
                    linkedObjectsToSynchronize.add(child);
                }
            }
        }
        // If the remote object has no change date, rememberLastChangeDate returns without a
        // change.
        rememberLastChangeDate(updatedAgentObjectTypeToLastChangeDateEntries, sapObject.getObjectType(), remoteObject.getLastChangeDate());
        return pair;
    }

    /**
     * Equal non-null ids decide a match at once. Otherwise the object name, the namespace and the
     * additional name parts joined with "|" must all be equal, with null equal to null; for
     * example, parts [a, b] on both sides give "a|b" and match.
     */
    private static boolean isSameObject(ESRepositoryObject reference, ESRepositoryObject candidate) {
        if (reference.getId() != null && reference.getId().equals(candidate.getId())) {
            return true;
        }
        return Objects.equals(reference.getObjectName(), candidate.getObjectName())
            && Objects.equals(reference.getNameSpace(), candidate.getNameSpace())
            && Objects.equals(StringUtils.join(reference.getAdditionalNameParts(), "|"), StringUtils.join(candidate.getAdditionalNameParts(), "|"));
    }

    /**
     * The candidate is built from the remote data alone; how it compares with the stored versions
     * is left to ObjectVersionsPairFactory.
     */
    private ObjectVersionsPair buildPair(Agent agent, ProObject proObject, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        TrackedObject trackedObject = createTrackedObject(agent, proObject);
        return ObjectVersionsPairFactory.buildObjectVersionsPair(lastRegisteredVersionsMap, trackedObject);
    }

    /**
     * Copies identity, SWC, author and date fields from the remote object. Repository objects show
     * their plain object name, and other objects show their full name. The additional data starts
     * with only the system id and is serialized at the end, so the serialized form matches what
     * was set.
     */
    private TrackedObject createTrackedObject(Agent agent, ProObject proObject) {
        TrackedObject trackedObject = new TrackedObject();
        TrackedObject.AdditionalData additionalData = new TrackedObject.AdditionalData();
        additionalData.setSystemId(agent.getSystemId());
        trackedObject.setDeserializedAdditionalData(additionalData);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setName(proObject.getName());
        trackedObject.setObjectType(proObject.getObjectType());
        trackedObject.setRegistryType(proObject.getRegistryType());
        trackedObject.setExternalId(proObject.getId());
        trackedObject.setExternalVersionId(proObject.getVersionId());
        trackedObject.setSwcId(proObject.getSWCVersionId());
        trackedObject.setSwcName(proObject.getSWCName());
        if (proObject instanceof ESRepositoryObject esRepositoryObject) {
            trackedObject.setDisplayedName(esRepositoryObject.getObjectName());
        } else {
            trackedObject.setDisplayedName(proObject.getName());
        }
        // Without a change date from the agent the object counts as changed now.
        Date lastChangeDate = proObject.getLastChangeDate() != null ? proObject.getLastChangeDate() : new Date();
        // Creation and last change date get the same value, because the candidate stands for the
        // version seen now.
        trackedObject.setCreationDate(lastChangeDate);
        trackedObject.setLastChangeDate(lastChangeDate);
        trackedObject.setChangeBy(proObject.getChangeBy());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Reads the object's XML, stores it as the payload and records the objects it refers to.
     */
    private void attachPayloadAndLinks(Agent agent, ProObject proObject, TrackedObject trackedObject, Set<ProObject> linkedObjectsToSynchronize) {
        // Reads the XML with the connection properties taken from the agent and the object's own
        // read parameters.
        byte[] payload = proSimpleQueryClient.readObject(
            IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), proObject.getRegistryType(), proObject.getReadObjectParameters()
        );
        // The payload is stored as a blob entry named after the displayed name with the xml
        // extension, for the agent's organization.
        trackedObject.setPayloadEntry(CpiTrackedObjectsFactory.createBlobStoreEntry(payload, trackedObject.getDisplayedName(), "xml", agent.getOrganizationId()));
        List<TrackedObject.AdditionalData.LinkToTrackedObjectByName> linkedNames = trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames();
        for (ProObject referencedObject : readReferencedObjects(payload)) {
            // References without a name are skipped, and so is a reference to the object itself
            // (same type and same name).
            if (referencedObject.getName() == null || (referencedObject.getObjectType() == proObject.getObjectType() && referencedObject.getName().equals(proObject.getName()))) {
                continue;
            }
            // Links are deduplicated by type and name, so a reference repeated in the XML adds one
            // link. The name goes into proObject.getLinkedObjects only when a new link is added.
            boolean known = linkedNames.stream().anyMatch(link -> link.getObjectType() == referencedObject.getObjectType() && referencedObject.getName().equals(link.getName()));
            if (!known) {
                linkedNames.add(new TrackedObject.AdditionalData.LinkToTrackedObjectByName(referencedObject.getName(), referencedObject.getObjectType()));
                if (proObject.getLinkedObjects() != null) {
                    proObject.getLinkedObjects().add(referencedObject.getName());
                }
            }
            // Only referenced repository objects with an id can be synchronized as used objects.
            if (linkedObjectsToSynchronize != null && referencedObject instanceof ESRepositoryObject && referencedObject.getId() != null) {
                linkedObjectsToSynchronize.add(referencedObject);
                // This runs for every qualifying reference, including ones already known as links,
                // so the same object can be added to both sets more than once.
                proObject.getLinkedObjectsToSynchronize().add((ESRepositoryObject) referencedObject);
            }
        }
        // Serializing again keeps the name links added to the deserialized data; without it, the
        // stored form would hold only the system id from createTrackedObject.
        trackedObject.serializeAdditionalData();
    }

    private List<ProObject> readReferencedObjects(byte[] payload) {
        List<ProObject> referencedObjects = new ArrayList<>();
        // A null or empty payload gives an empty list, without a parse attempt.
        if (payload == null || payload.length == 0) {
            return referencedObjects;
        }
        Document document;
        try {
            document = DocumentHelper.parseText(new String(payload, StandardCharsets.UTF_8));
        } catch (DocumentException ex) {
            // Parse errors are logged and an empty list is returned, so the object is still stored
            // but without name links.
            log.warn("Object XML couldn't be parsed, its references are not read: {}", ex.getMessage());
            return referencedObjects;
        }
        // //ref[key] selects ref elements anywhere in the document that have a key child. Rows
        // without an object type or key parts are dropped before createProObject.
        for (Element ref : SimpleQueryRequestUtils.selectElem(document, "//ref[key]")) {
            SimpleQueryResultRow row = SimpleQueryResultRow.fromReference(ref);
            if (row.getObjectType() != null && !row.getKeyParts().isEmpty()) {
                referencedObjects.add(proTrackedObjectsService.createProObject(row));
            }
        }
        return referencedObjects;
    }

    private Map<String, TrackedObject> loadLastRegisteredVersions(Agent agent, TrackedObjectType objectType) {
        TrackedObjectSearchCriteria searchCriteria = createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            objectType, null, agent.getId(), agent.getOrganizationId());
        Map<String, TrackedObject> lastRegisteredVersionsMap = new HashMap<>();
        // The map is keyed by name. If two results share a name, the one returned later replaces
        // the earlier.
        trackedObjectDao.searchByCriteria(searchCriteria, true).forEach(trackedObject -> lastRegisteredVersionsMap.put(trackedObject.getName(), trackedObject));
        return lastRegisteredVersionsMap;
    }

    /**
     * Keeps the latest change date seen per object type (ISO-8601) for the agent.
     */
    private static void rememberLastChangeDate(Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, TrackedObjectType objectType, Date lastChangeDate) {
        // A null map or null date leaves everything as it is.
        if (updatedAgentObjectTypeToLastChangeDateEntries == null || lastChangeDate == null) {
            return;
        }
        // The map can be filled by several preparations at once, so reading, comparing and writing
        // run under its monitor to keep the newest value.
        synchronized (updatedAgentObjectTypeToLastChangeDateEntries) {
            String current = updatedAgentObjectTypeToLastChangeDateEntries.get(objectType.name());
            String candidate = lastChangeDate.toInstant().toString();
            // Values are Instant.toString text keyed by enum name. A stored value older than the
            // new date is replaced; an equal or newer one is kept.
            if (current == null || java.time.Instant.parse(current).isBefore(lastChangeDate.toInstant())) {
                updatedAgentObjectTypeToLastChangeDateEntries.put(objectType.name(), candidate);
            }
        }
    }
}
