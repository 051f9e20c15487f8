/*
 * Builds the composite landscape overview. It gathers the object types that have name mapping
 * rules on any landscape and loads the alive objects of those types once per agent. Then, for
 * every source object, it walks the landscapes in order, computes the expected target name and
 * looks that name up on the target agent. Loaded objects are cached in a map local to one call,
 * keyed by buildObjectKey, so the source lookup and every target lookup use the same key form.
 * Rows follow the source objects sorted by type, then name.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Shows which objects of the source system of a composite landscape exist on its other systems,
 * under the names the name mapping rules of the landscapes give them.
 */
@Slf4j
@DomainService
@RequiredArgsConstructor
public class CompositeLandscapeOverviewService {

    /**
     * The only dependency, used solely for the per-agent searches in getObjectKeyToObject.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * One entry per alive object of the source system whose type has name mapping rules (and,
     * when asked for, per partner directory object, whose name never changes). The systems are
     * the source of the first landscape and the target of each landscape. In a chain each hop maps
     * the name the previous hop gave; with locked versions every hop maps the source name.
     */
    public List<CompositeLandscapeOverviewItem> getCompositeLandscapeOverviewItems(
        CompositeLandscape compositeLandscape,
        boolean includePartnerDirectoryObjects,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#getCompositeLandscapeOverviewItems: compositeLandscape={}, includePartnerDirectoryObjects={}, organizationId={}",
            compositeLandscape.getId(), includePartnerDirectoryObjects, organizationId);
        // A LinkedHashSet keeps the first-seen order of types and drops duplicates when several
        // landscapes map the same type.
        Set<TrackedObjectType> mappedObjectTypes = new LinkedHashSet<>();
        compositeLandscape.getLandscapes().forEach(landscape -> mappedObjectTypes.addAll(
            landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getObjectTypeToTechnicalNameMappingRuleMap().keySet()
        ));
        // Kept as a separate copy because only mappedObjectTypes decides whether a name is mapped;
        // partner directory types added below are searched but keep their name on every hop.
        Set<TrackedObjectType> objectTypes = new LinkedHashSet<>(mappedObjectTypes);
        if (includePartnerDirectoryObjects) {
            Arrays.stream(TrackedObjectType.values())
                .filter(trackedObjectType -> trackedObjectType.registryType() == RegistryType.PARTNER_DIRECTORY)
                .forEach(objectTypes::add);
        }
        List<CompositeLandscapeOverviewItem> overviewItems = new ArrayList<>();
        // Returns before any query is made when there is no type to look for.
        if (objectTypes.isEmpty()) {
            return overviewItems;
        }

        // Cache local to this call, from agent id to a map of "type|name" key to object. An agent
        // reached by several hops, or one that is both source and target, is searched only once.
        Map<String, Map<String, TrackedObject>> agentIdToObjectKeyToObject = new HashMap<>();
        LandscapeItem firstSourceItem = compositeLandscape.getFirstLandscape().getSourceLandscapeItem();
        // The sort by type, then name, fixes the row order. Two source objects cannot share a key,
        // because the cached map keeps only one object per key.
        List<TrackedObject> sourceObjects = getObjectKeyToObject(firstSourceItem.getAgentId(), objectTypes, organizationId, batchMode, agentIdToObjectKeyToObject)
            .values().stream()
            .sorted(Comparator.comparing(TrackedObject::getObjectType).thenComparing(TrackedObject::getName))
            .toList();

        for (TrackedObject sourceObject : sourceObjects) {
            CompositeLandscapeOverviewItem overviewItem = new CompositeLandscapeOverviewItem();
            overviewItem.setObjectType(sourceObject.getObjectType());
            overviewItem.setObjectName(sourceObject.getName());
            overviewItem.setDisplayedName(sourceObject.getDisplayedName());
            // The source entry uses the object's own name and always counts as existing.
            overviewItem.getLandscapeItemObjects().add(createLandscapeItemObject(firstSourceItem, sourceObject.getName(), sourceObject));

            // Starts at the source name, so the first hop maps the original name.
            String previousTargetName = sourceObject.getName();
            for (Landscape landscape : compositeLandscape.getLandscapes()) {
                // Example: hop 1 maps Foo to Foo_Q, and hop 2's rules turn Foo_Q into Foo_Q_P.
                // Under LATEST_VERSION the second target is searched for Foo_Q_P; under any other
                // workflow it is searched for hop 2's mapping of Foo.
                String sourceName = compositeLandscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION ? previousTargetName : sourceObject.getName();
                // A type that is searched but has no mapping rule anywhere, such as an added
                // partner directory type, keeps sourceName unchanged.
                String targetName = mappedObjectTypes.contains(sourceObject.getObjectType())
                    ? landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetTechnicalName(sourceName, null, sourceObject.getObjectType())
                    : sourceName;
                // Only the first target item of each landscape is compared.
                LandscapeItem targetItem = landscape.getFirstTargetLandscapeItem();
                // A missing key yields null, which createLandscapeItemObject records as a
                // non-existent object.
                TrackedObject targetObject = getObjectKeyToObject(targetItem.getAgentId(), objectTypes, organizationId, batchMode, agentIdToObjectKeyToObject)
                    .get(buildObjectKey(sourceObject.getObjectType(), targetName));
                overviewItem.getLandscapeItemObjects().add(createLandscapeItemObject(targetItem, targetName, targetObject));
                // Advanced even when nothing was found, so later hops keep mapping the expected
                // name instead of stopping the chain.
                previousTargetName = targetName;
            }
            overviewItems.add(overviewItem);
        }
        return overviewItems;
    }

    /**
     * Always copies the item's id and description and the expected name. The tracking fields are
     * filled only for a found object; otherwise they stay null and exists is false.
     */
    private static CompositeLandscapeOverviewItem.LandscapeItemObject createLandscapeItemObject(LandscapeItem landscapeItem, String objectName, TrackedObject trackedObject) {
        CompositeLandscapeOverviewItem.LandscapeItemObject landscapeItemObject = new CompositeLandscapeOverviewItem.LandscapeItemObject();
        landscapeItemObject.setLandscapeItemId(landscapeItem.getId());
        landscapeItemObject.setSystemDescription(landscapeItem.getSystemDescription());
        landscapeItemObject.setObjectName(objectName);
        landscapeItemObject.setExists(trackedObject != null);
        if (trackedObject != null) {
            landscapeItemObject.setTrackedObjectId(trackedObject.getId());
            landscapeItemObject.setGroupId(trackedObject.getGroupId());
            landscapeItemObject.setVersion(trackedObject.getVersion());
            landscapeItemObject.setLastChangeDate(trackedObject.getLastChangeDate());
        }
        return landscapeItemObject;
    }

    /**
     * Returns the agent's cached map or, on first use, searches the alive actual versions of every
     * requested type on that agent and indexes them by buildObjectKey. The same type set is used
     * for the source agent and all target agents.
     */
    private Map<String, TrackedObject> getObjectKeyToObject(
        String agentId,
        Set<TrackedObjectType> objectTypes,
        String organizationId,
        boolean batchMode,
        Map<String, Map<String, TrackedObject>> agentIdToObjectKeyToObject
    ) {
        return agentIdToObjectKeyToObject.computeIfAbsent(agentId, key -> {
            Map<String, TrackedObject> objectKeyToObject = new LinkedHashMap<>();
            // putIfAbsent keeps the first object the search returns for a given type and name;
            // later duplicates are ignored.
            trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId)
                    .agentId(agentId)
                    .objectTypes(new ArrayList<>(objectTypes))
                    .useAliveActualVersion()
                    .build(),
                batchMode
            ).forEach(trackedObject -> objectKeyToObject.putIfAbsent(buildObjectKey(trackedObject.getObjectType(), trackedObject.getName()), trackedObject));
            return objectKeyToObject;
        });
    }

    /**
     * Builds the key as the type's string form, a '|' and the name. Both the cache and the lookups
     * use this method, so the two always agree.
     */
    private static String buildObjectKey(TrackedObjectType trackedObjectType, String name) {
        return trackedObjectType + "|" + name;
    }
}
