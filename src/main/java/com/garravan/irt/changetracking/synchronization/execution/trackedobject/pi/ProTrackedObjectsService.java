/*
 * Reads the objects of a PI/PO agent through the simple query client and builds the typed object
 * for each row. It also maps child repository objects to their parents and picks the linked
 * repository objects a synchronization still has to fetch. queryProObjects turns rows into objects
 * through createProObject. buildChildIdAndSwcIdToParentObject calls it once per parent type and
 * once per child type, and its map then feeds findSapObjectsForSynchronization. There,
 * buildIdAndSwcIds widens each id across the mapped SWC versions, both for the parent lookup and
 * for the processed-id check. No state is kept between calls besides the two injected clients.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessSystemClient;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ChannelObject;
import com.garravan.irt.pro.simplequery.dto.ComponentObject;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ICOObject;
import com.garravan.irt.pro.simplequery.dto.IntegrationDirectoryFolder;
import com.garravan.irt.pro.simplequery.dto.IntegrationFlowObject;
import com.garravan.irt.pro.simplequery.dto.InterfaceDeterminationObject;
import com.garravan.irt.pro.simplequery.dto.PartyObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.ReceiverDeterminationObject;
import com.garravan.irt.pro.simplequery.dto.ScenarioObject;
import com.garravan.irt.pro.simplequery.dto.SimpleQueryResultRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the objects of a PI/PO agent (ESR and Integration Directory) through the simple query
 * interface and turns query rows and object references into {@link ProObject}s, and works out
 * which SAP repository objects a synchronization still has to fetch.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectsService {

    /**
     * Runs every remote object query; each call of queryProObjects makes one query through it.
     */
    private final ProSimpleQueryClient proSimpleQueryClient;
    /**
     * Used only by queryProObjects, and only for SYSTEM and COMPONENT, to read the directory's
     * business systems.
     */
    private final BusinessSystemClient businessSystemClient;

    /**
     * Transports are registered in addition to the configured types unless they are skipped.
     */
    public Set<TrackedObjectType> getAdditionalObjectTypes(boolean skipSynchronizationOfProTransports) {
        // Insertion order is kept, so callers get ESR file, ID file, ESR CTS child and ID CTS
        // child in that order; when transports are skipped, the result is an empty, modifiable
        // set.
        Set<TrackedObjectType> additionalObjectTypes = new LinkedHashSet<>();
        if (!skipSynchronizationOfProTransports) {
            additionalObjectTypes.add(TrackedObjectType.ESR_FILE_TRANSPORT);
            additionalObjectTypes.add(TrackedObjectType.ID_FILE_TRANSPORT);
            additionalObjectTypes.add(TrackedObjectType.ESR_CTS_CHILD_TRANSPORT);
            additionalObjectTypes.add(TrackedObjectType.ID_CTS_CHILD_TRANSPORT);
        }
        return additionalObjectTypes;
    }

    /**
     * Every remote object of the type. Business systems and communication components share one
     * query type; the business system ids of the directory tell them apart.
     */
    public List<ProObject> queryProObjects(Agent agent, TrackedObjectType objectType) {
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        List<SimpleQueryResultRow> rows = proSimpleQueryClient.queryObjects(connectionProperties, objectType);
        // Null means no business system filtering; the set is only built for the two types that
        // share a query.
        Set<String> businessSystemNames = null;
        if (TrackedObjectType.SYSTEM.equals(objectType) || TrackedObjectType.COMPONENT.equals(objectType)) {
            businessSystemNames = new HashSet<>();
            try {
                for (CommunicationComponentID componentId : businessSystemClient.query(connectionProperties, new CommunicationComponentID())) {
                    // Each directory entry becomes a "party|component" key, with a missing party
                    // turned into an empty string; for example, a business system without a party
                    // named BS_A gives "|BS_A".
                    businessSystemNames.add(StringUtils.defaultString(componentId.getPartyID()) + "|" + componentId.getComponentID());
                }
            } catch (DirectoryOperationException ex) {
                // A directory failure fails the whole query, wrapped with its cause, so no partial
                // list is returned.
                throw new ProApiException("Business systems couldn't be queried: " + ex.getMessage(), ex);
            }
        }
        List<ProObject> proObjects = new ArrayList<>();
        for (SimpleQueryResultRow row : rows) {
            if (businessSystemNames != null) {
                // The row key is built the same way from key parts 0 and 1, so both sides compare
                // as "party|component".
                boolean businessSystem = businessSystemNames.contains(StringUtils.defaultString(row.getKeyPart(0)) + "|" + row.getKeyPart(1));
                // Keeps a row only when directory membership matches the requested type: for
                // SYSTEM, a row whose key is in the set; for COMPONENT, a row whose key is not.
                // For example, "|BS_A" is returned by SYSTEM and dropped by COMPONENT.
                if (businessSystem != TrackedObjectType.SYSTEM.equals(objectType)) {
                    continue;
                }
            }
            proObjects.add(createProObject(row));
        }
        return proObjects;
    }

    /**
     * The object of a query row or an object reference, named as its tracked object will be.
     * Repository keys are name and namespace, followed by the name of a child object (an operation
     * of a service interface, ...).
     */
    public ProObject createProObject(SimpleQueryResultRow row) {
        TrackedObjectType objectType = row.getObjectType();
        // The read parameters come from the type, all key parts and the SWC id, and are computed
        // before the subclass is chosen.
        String readObjectParameters = ProSimpleQueryClient.buildReadObjectParameters(objectType, row.getKeyParts(), row.getSwcId());
        // A new empty set for every call; it is handed to the constructor as the object's linked
        // objects.
        Set<String> linkedObjects = new HashSet<>();
        // The type decides the subclass and how many key parts it reads by position. A row with
        // fewer parts than its type reads would fail on getKeyPart, depending on how the row
        // handles a missing index.
        ProObject proObject = switch (objectType) {
            case PARTY -> new PartyObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0));
            case COMPONENT, SYSTEM -> new ComponentObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0), row.getKeyPart(1));
            case CHANNEL -> new ChannelObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0), row.getKeyPart(1), row.getKeyPart(2));
            case ICO -> new ICOObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0), row.getKeyPart(1), row.getKeyPart(2), row.getKeyPart(3),
                row.getKeyPart(4), row.getKeyPart(5), new HashSet<>());
            case RECEIVER_DETERMINATION -> new ReceiverDeterminationObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(),
                row.getModifyUser(), readObjectParameters, linkedObjects, row.getKeyPart(0), row.getKeyPart(1), row.getKeyPart(2),
                row.getKeyPart(3), row.getKeyPart(4), row.getKeyPart(5), new HashSet<>());
            // Agreements are keyed like interface determinations: sender, interface, receiver.
            case INTERFACE_DETERMINATION, SENDER_AGREEMENT, RECEIVER_AGREEMENT -> new InterfaceDeterminationObject(row.getObjectId(),
                row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(), readObjectParameters, linkedObjects,
                row.getKeyPart(0), row.getKeyPart(1), row.getKeyPart(2), row.getKeyPart(3), row.getKeyPart(4), row.getKeyPart(5));
            case SCENARIO -> new ScenarioObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0), row.getKeyPart(1));
            case PRO_IFLOW -> new IntegrationFlowObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0));
            // The folder's second value falls back to key part 0 when key part 1 is null or empty;
            // for example, parts ["F1", ""] give "F1" for both.
            case DIR_FOLDER -> new IntegrationDirectoryFolder(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(),
                row.getModifyUser(), readObjectParameters, linkedObjects, row.getKeyPart(0), StringUtils.defaultIfEmpty(row.getKeyPart(1), row.getKeyPart(0)));
            // Every other type is treated as a repository object: parts 0 and 1 are name and
            // namespace, and the rest form the child key. For example, 3 key parts give a
            // one-element child list, and 2 or fewer give null.
            default -> new ESRepositoryObject(row.getObjectId(), row.getVersionId(), objectType, row.getModifyDate(), row.getModifyUser(),
                readObjectParameters, linkedObjects, row.getKeyPart(0), row.getKeyPart(1), row.getSwcName(), row.getSwcId(),
                row.getKeyParts().size() > 2 ? new ArrayList<>(row.getKeyParts().subList(2, row.getKeyParts().size())) : null,
                new HashSet<>());
        };
        // For every type, a copy of all key parts is stored under "keyParts", including parts the
        // constructor did not read.
        proObject.getAdditionalParameters().put("keyParts", new ArrayList<>(row.getKeyParts()));
        return proObject;
    }

    /**
     * Key "child id|SWC id" of every child repository object (operations, external messages,
     * archive programs, RFC messages) to its parent object of the same SWC version.
     */
    public Map<String, ProObject> buildChildIdAndSwcIdToParentObject(Agent agent) {
        // Filled across all parent types, so a child id that occurs under two parent types keeps
        // the parent written last.
        Map<String, ProObject> childIdAndSwcIdToParentObject = new HashMap<>();
        // Runs one query per parent type and one per child type; all of them are remote calls made
        // in sequence.
        for (Map.Entry<TrackedObjectType, Set<TrackedObjectType>> entry : TrackedObjectType.getParentTypeToChildTypeMap().entrySet()) {
            Map<String, ProObject> parentsByKey = new HashMap<>();
            for (ProObject parent : queryProObjects(agent, entry.getKey())) {
                // Parents are indexed by name, namespace and SWC version; two parents with the
                // same key keep the one queried later. The cast expects every parent type to fall
                // into the repository object branch of createProObject.
                parentsByKey.put(buildParentKey(parent.as(ESRepositoryObject.class)), parent);
            }
            for (TrackedObjectType childType : entry.getValue()) {
                for (ProObject child : queryProObjects(agent, childType)) {
                    // The child is looked up with its own name, namespace and SWC version, which
                    // match its parent's. A child whose parent was not returned gets no entry.
                    ProObject parent = parentsByKey.get(buildParentKey(child.as(ESRepositoryObject.class)));
                    if (parent != null) {
                        // Keyed by the child's id and SWC id, the form
                        // findSapObjectsForSynchronization looks up.
                        childIdAndSwcIdToParentObject.put(child.getIdAndSwcId(), parent);
                    }
                }
            }
        }
        return childIdAndSwcIdToParentObject;
    }

    /**
     * Parent and child share name, namespace and SWC version; the child adds its own name.
     */
    public static String buildParentKey(ESRepositoryObject object) {
        // Used both to index parents and to look up children, so both sides must keep building the
        // key from the same three fields.
        return IrtUtils.joinIds(object.getObjectName(), object.getNameSpace(), object.getSoftwareComponentVersionId());
    }

    /**
     * The linked repository objects of the result that are not processed yet. A child object is
     * replaced by its parent, which is synchronized together with its children. The SWC mapping
     * is applied when each object is looked up (an object can live in an underlying SWC version).
     */
    public Set<ProObject> findSapObjectsForSynchronization(Map<String, ProObject> childIdAndSwcIdToParentObject,
                                                           Map<String, LinkedHashSet<String>> swcIdsMapping,
                                                           CttSynchronizationResult cttSynchronizationResult) {
        Set<ProObject> sapObjects = new HashSet<>();
        // Ids already handled in this result; any object with a matching variant is skipped.
        Set<String> processedIds = cttSynchronizationResult.getProcessedExternalObjectAndSwcIds();
        for (ESRepositoryObject linkedObject : cttSynchronizationResult.getLinkedObjectsToSynchronize()) {
            ProObject objectToSynchronize = linkedObject;
            // Tries the object's own id first, then each mapped SWC variant in mapping order; the
            // first one found in the map replaces the object with its parent. With a null map the
            // object stays as it is.
            for (String idAndSwcId : buildIdAndSwcIds(linkedObject, swcIdsMapping)) {
                if (childIdAndSwcIdToParentObject != null && childIdAndSwcIdToParentObject.containsKey(idAndSwcId)) {
                    objectToSynchronize = childIdAndSwcIdToParentObject.get(idAndSwcId);
                    break;
                }
            }
            // The check runs on the object that will be fetched, which may be the parent, and with
            // every SWC variant. For example, a parent already processed in an underlying SWC
            // version is not queued again.
            if (buildIdAndSwcIds(objectToSynchronize.as(ESRepositoryObject.class), swcIdsMapping).stream().anyMatch(processedIds::contains)) {
                continue;
            }
            sapObjects.add(objectToSynchronize);
        }
        return sapObjects;
    }

    /**
     * Returns the object's own id-and-SWC value first, then one value per mapped SWC id in mapping
     * order. For example, "X|S1" with S1 mapped to [S0] gives ["X|S1", "X|S0"]. removeEnd leaves
     * the value unchanged when it does not end with the SWC id.
     */
    private static List<String> buildIdAndSwcIds(ESRepositoryObject object, Map<String, LinkedHashSet<String>> swcIdsMapping) {
        List<String> idAndSwcIds = new ArrayList<>();
        idAndSwcIds.add(object.getIdAndSwcId());
        String swcId = object.getSoftwareComponentVersionId();
        if (swcIdsMapping != null && swcId != null && swcIdsMapping.get(swcId) != null) {
            String idPrefix = StringUtils.removeEnd(object.getIdAndSwcId(), swcId);
            for (String mappedSwcId : swcIdsMapping.get(swcId)) {
                idAndSwcIds.add(idPrefix + mappedSwcId);
            }
        }
        return idAndSwcIds;
    }
}
