/*
 * Builds the migration overview rows and reads and rewrites the custom iFlow mappings behind them.
 * All three public methods first resolve the PI systems of the migration landscape. The first of
 * these systems is the source: its objects form the rows, and mappings are stored against its
 * landscape item. The overview then searches alive actual versions by name on every PI system and
 * every target system, collects per-system states, and derives a status from how many expected
 * iFlows each target system holds.
 */
package com.garravan.irt.devops.integrationsuitemigration;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.devops.pitocpimigration.exception.MigrationOverviewException;
import com.garravan.irt.devops.pitocpimigration.exception.MissingLinkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Overview of a PI/PO to Integration Suite migration: the integrated configurations of the PI
 * systems of the migration landscape next to the iFlows they are migrated to on the systems of the
 * target composite landscape. An integrated configuration is matched with the iFlow of the same
 * name unless a custom mapping names other iFlows. Custom mappings are kept as tracked object name
 * mappings of type CPI_IFLOW on the first PI landscape item, correlated by the PI object group id.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IntegrationSuiteMigrationService {

    /**
     * Only integrated configurations are read from the PI systems; their type also ends up in each
     * row's objectType.
     */
    private static final List<TrackedObjectType> MIGRATED_OBJECT_TYPES = List.of(TrackedObjectType.ICO);

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final LandscapeSearchService landscapeSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;

    public List<IntegrationSuiteMigrationEntity> getIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId,
                                                                                      String targetCompositeLandscapeId,
                                                                                      String organizationId) {
        boolean batchMode = false;
        // Both landscapes are resolved and checked before any object search, so an invalid id or a
        // wrong platform fails early with MigrationOverviewException.
        List<LandscapeItem> migrationItems = getMigrationLandscapeItems(migrationCompositeLandscapeId, organizationId, batchMode);
        List<LandscapeItem> targetItems = getTargetLandscapeItems(targetCompositeLandscapeId, organizationId, batchMode);

        // PI objects: the alive actual versions on each PI system, keyed by name.
        List<Map<String, TrackedObject>> piObjectsPerItem = new ArrayList<>();
        for (LandscapeItem migrationItem : migrationItems) {
            // objectNames is null here, so no name filter applies and every alive actual ICO of
            // the system is loaded; the list index matches migrationItems.
            piObjectsPerItem.add(searchAliveObjectsByName(migrationItem.getAgentId(), MIGRATED_OBJECT_TYPES, null, organizationId));
        }
        // Only the objects of the first PI system become rows; the other systems contribute state
        // columns only. The list is never empty because the landscape's source item is always
        // added first.
        Map<String, TrackedObject> sourcePiObjects = piObjectsPerItem.getFirst();
        // Objects without a group id are left out of the mapping query, so they can only use the
        // name match.
        Map<String, List<String>> customMappings = readCustomMappings(
            migrationItems.getFirst(),
            sourcePiObjects.values().stream().map(TrackedObject::getGroupId).filter(Objects::nonNull).toList(),
            organizationId,
            batchMode
        );

        // Collects every iFlow name any row may need, so each target system is searched once.
        // Example: ICO A without a mapping and ICO B mapped to X and Y give the names A, X and Y.
        Set<String> allIFlowNames = new HashSet<>();
        for (TrackedObject piObject : sourcePiObjects.values()) {
            allIFlowNames.addAll(customMappings.getOrDefault(piObject.getGroupId(), List.of(piObject.getName())));
        }
        List<Map<String, TrackedObject>> iflowsPerItem = new ArrayList<>();
        for (LandscapeItem targetItem : targetItems) {
            // With no PI objects there are no names, so the search is skipped and each target
            // system gets an empty map, which keeps indexes aligned with targetItems.
            iflowsPerItem.add(allIFlowNames.isEmpty()
                ? Collections.emptyMap()
                : searchAliveObjectsByName(targetItem.getAgentId(), List.of(TrackedObjectType.CPI_IFLOW), new ArrayList<>(allIFlowNames), organizationId));
        }

        List<IntegrationSuiteMigrationEntity> entities = new ArrayList<>();
        for (TrackedObject piObject : sourcePiObjects.values()) {
            IntegrationSuiteMigrationEntity entity = new IntegrationSuiteMigrationEntity();
            entity.setTrackedObjectId(piObject.getId());
            entity.setTrackedObjectName(piObject.getName());
            entity.setTrackedObjectDisplayedName(piObject.getDisplayedName());
            entity.setObjectType(piObject.getObjectType().name());
            entity.setSwcName(piObject.getSwcName());
            // A mapping entry decides both the flag and the names. readCustomMappings only creates
            // a list when a mapping row exists, so a present list is never empty.
            List<String> customIFlowNames = customMappings.get(piObject.getGroupId());
            entity.setCustomMapping(customIFlowNames != null);
            entity.setIflowNames(customIFlowNames != null ? customIFlowNames : List.of(piObject.getName()));

            // On each PI system the object is looked up by its name on the source system, so a
            // copy under another name counts as absent.
            for (int ind = 0; ind < migrationItems.size(); ind++) {
                entity.getMigrationLandscapeStates().add(buildSystemState(migrationItems.get(ind), piObjectsPerItem.get(ind), List.of(piObject.getName())));
            }
            for (int ind = 0; ind < targetItems.size(); ind++) {
                entity.getTargetLandscapeStates().add(buildSystemState(targetItems.get(ind), iflowsPerItem.get(ind), entity.getIflowNames()));
            }
            // Must run after the target states are filled, since the status is derived from them.
            entity.setStatus(calculateStatus(entity));
            entities.add(entity);
        }
        // Rows are sorted by tracked object name, independent of the search order.
        entities.sort(Comparator.comparing(IntegrationSuiteMigrationEntity::getTrackedObjectName));
        return entities;
    }

    public List<CustomMappingData> getCustomMappingDataList(String migrationCompositeLandscapeId,
                                                            List<String> trackedObjectIds,
                                                            String organizationId) {
        boolean batchMode = false;
        // A null or empty id list returns before the migration landscape is resolved or validated.
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return new ArrayList<>();
        }
        LandscapeItem sourceItem = getMigrationLandscapeItems(migrationCompositeLandscapeId, organizationId, batchMode).getFirst();
        List<TrackedObject> piObjects = getPiObjectsOfSourceItem(trackedObjectIds, sourceItem, organizationId);
        Map<String, List<String>> customMappings = readCustomMappings(
            sourceItem,
            piObjects.stream().map(TrackedObject::getGroupId).toList(),
            organizationId,
            batchMode
        );
        // PI objects without a custom mapping get an empty name list; each list is copied, so the
        // result does not share the map's lists.
        return piObjects.stream()
            .map(piObject -> new CustomMappingData(
                piObject.getId(),
                piObject.getName(),
                new ArrayList<>(customMappings.getOrDefault(piObject.getGroupId(), List.of()))
            ))
            .collect(Collectors.toList());
    }

    /**
     * Replaces the custom mappings of every listed PI object; an empty name list leaves the object
     * without a custom mapping (back to the name match).
     */
    @Transactional
    public void updateCustomMappings(UpdateCustomMappingsRequest updateCustomMappingsRequest, String organizationId) {
        boolean batchMode = false;
        // Validation runs before any lookup or write. The object lookup below then throws
        // MissingLinkException for objects not on the first PI system, before any mapping is
        // deleted.
        updateCustomMappingsRequest.validate();
        LandscapeItem sourceItem = getMigrationLandscapeItems(updateCustomMappingsRequest.getMigrationCompositeLandscapeId(), organizationId, batchMode).getFirst();
        List<String> trackedObjectIds = updateCustomMappingsRequest.getCustomMappings().stream()
            .map(CustomMappingData::getTrackedObjectId)
            .distinct()
            .toList();
        Map<String, TrackedObject> idToPiObject = getPiObjectsOfSourceItem(trackedObjectIds, sourceItem, organizationId).stream()
            .collect(Collectors.toMap(TrackedObject::getId, piObject -> piObject));

        for (CustomMappingData customMappingData : updateCustomMappingsRequest.getCustomMappings()) {
            TrackedObject piObject = idToPiObject.get(customMappingData.getTrackedObjectId());
            // Existing CPI_IFLOW mappings of the object's group are removed first, so the inserts
            // below replace them instead of adding to them. This happens even when the new list is
            // null or holds only blank names, which leaves no custom mapping.
            trackedObjectNameMappingDao.deleteByLandscapeItemIdAndTrackedObjectGroupIds(
                organizationId, sourceItem.getId(), List.of(piObject.getGroupId()), TrackedObjectType.CPI_IFLOW, batchMode
            );
            if (customMappingData.getIflowNames() == null) {
                continue;
            }
            // LinkedHashSet drops repeated names while keeping their order; null and blank names
            // are skipped, and the rest are stored trimmed.
            for (String iflowName : new LinkedHashSet<>(customMappingData.getIflowNames())) {
                if (iflowName == null || iflowName.isBlank()) {
                    continue;
                }
                TrackedObjectNameMapping trackedObjectNameMapping = new TrackedObjectNameMapping();
                trackedObjectNameMapping.setOrganizationId(organizationId);
                trackedObjectNameMapping.setLandscapeItemId(sourceItem.getId());
                // Both landscape item ids point at the source item, and both correlation fields
                // carry the PI group id; readCustomMappings groups its results by the
                // trackedObjectGroupId set here.
                trackedObjectNameMapping.setSourceLandscapeItemId(sourceItem.getId());
                trackedObjectNameMapping.setGlobalMappingCorrelationId(piObject.getGroupId());
                trackedObjectNameMapping.setTrackedObjectGroupId(piObject.getGroupId());
                trackedObjectNameMapping.setTrackedObjectType(TrackedObjectType.CPI_IFLOW);
                trackedObjectNameMapping.setTrackedObjectName(iflowName.trim());
                trackedObjectNameMappingDao.insert(trackedObjectNameMapping, batchMode);
            }
        }
    }

    /**
     * The PI systems in landscape order: the PI landscape with the given id and the landscapes
     * linked to it as successors (PI composite landscapes are binary landscapes linked together).
     */
    private List<LandscapeItem> getMigrationLandscapeItems(String migrationCompositeLandscapeId, String organizationId, boolean batchMode) {
        if (migrationCompositeLandscapeId == null || migrationCompositeLandscapeId.isBlank()) {
            throw new MigrationOverviewException("migrationCompositeLandscapeId must be defined");
        }
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
            migrationCompositeLandscapeId, organizationId, true, batchMode
        );
        if (landscape == null) {
            throw new MigrationOverviewException("Migration landscape wasn't found by id " + migrationCompositeLandscapeId);
        }
        // The PRO platform is checked on the given landscape only; its successors are not checked.
        if (landscape.getPlatform() != Platform.PRO) {
            throw new MigrationOverviewException(String.format("Migration landscape '%s' must be a PI/PO landscape", landscape.getName()));
        }
        // Builds the chain: the source item of the given landscape, then the first target item of
        // it and of each successor in turn. Only the first successor is followed, and the visited
        // set stops the walk if the chain loops back. Example: landscape L1 from S to T1, whose
        // successor L2 goes from T1 to T2, gives S, T1, T2.
        List<LandscapeItem> landscapeItems = new ArrayList<>();
        landscapeItems.add(landscape.getSourceLandscapeItem());
        Set<String> visitedLandscapeIds = new HashSet<>();
        Landscape current = landscape;
        while (current != null && visitedLandscapeIds.add(current.getId())) {
            landscapeItems.add(current.getFirstTargetLandscapeItem());
            current = CollectionUtils.isEmpty(current.getSuccessors()) ? null : current.getSuccessors().getFirst();
        }
        return landscapeItems;
    }

    private List<LandscapeItem> getTargetLandscapeItems(String targetCompositeLandscapeId, String organizationId, boolean batchMode) {
        if (targetCompositeLandscapeId == null || targetCompositeLandscapeId.isBlank()) {
            throw new MigrationOverviewException("targetCompositeLandscapeId must be defined");
        }
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(targetCompositeLandscapeId, organizationId, batchMode);
        if (compositeLandscape == null) {
            throw new MigrationOverviewException("Target composite landscape wasn't found by id " + targetCompositeLandscapeId);
        }
        if (compositeLandscape.getPlatform() != Platform.CPI) {
            throw new MigrationOverviewException(String.format("Target composite landscape '%s' must be an Integration Suite landscape", compositeLandscape.getName()));
        }
        // The first landscape's source item comes first, then every target item of each landscape
        // in the composite's order. Each item's index is the index of its state in a row.
        List<LandscapeItem> landscapeItems = new ArrayList<>();
        landscapeItems.add(compositeLandscape.getFirstLandscape().getSourceLandscapeItem());
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            landscapeItems.addAll(landscape.getTargetLandscapeItems());
        }
        return landscapeItems;
    }

    /**
     * Loads the PI objects by id and checks they belong to the first PI system of the migration
     * landscape, so mappings are only kept for objects that the overview shows.
     */
    private List<TrackedObject> getPiObjectsOfSourceItem(List<String> trackedObjectIds, LandscapeItem sourceItem, String organizationId) {
        // The search has no agent filter, so ids found on other systems are rejected below,
        // together with unknown ids.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> piObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        Set<String> foundIds = piObjects.stream()
            .filter(piObject -> Objects.equals(sourceItem.getAgentId(), piObject.getAgentId()))
            .map(TrackedObject::getId)
            .collect(Collectors.toSet());
        // Any id missing from the filtered set, whether unknown or on another agent, makes the
        // call fail, and the exception lists those ids.
        List<String> notLinkedIds = trackedObjectIds.stream().filter(id -> !foundIds.contains(id)).toList();
        if (!notLinkedIds.isEmpty()) {
            throw new MissingLinkException(
                "Tracked objects were not found on the first system of the migration landscape",
                notLinkedIds
            );
        }
        // The result follows the search order, not the order of trackedObjectIds.
        return piObjects.stream().filter(piObject -> foundIds.contains(piObject.getId())).toList();
    }

    private Map<String, List<String>> readCustomMappings(LandscapeItem sourceItem, List<String> groupIds, String organizationId, boolean batchMode) {
        Map<String, List<String>> groupIdToIFlowNames = new LinkedHashMap<>();
        // No query runs when there are no group ids; the caller then sees no custom mappings.
        if (groupIds.isEmpty()) {
            return groupIdToIFlowNames;
        }
        List<TrackedObjectNameMapping> trackedObjectNameMappings = trackedObjectNameMappingDao.selectByLandscapeItemIdAndTrackedObjectGroupIds(
            organizationId, sourceItem.getId(), groupIds, TrackedObjectType.CPI_IFLOW, batchMode
        );
        // Several mapping rows of one group accumulate into one list, in the order the DAO returns
        // them.
        for (TrackedObjectNameMapping trackedObjectNameMapping : trackedObjectNameMappings) {
            groupIdToIFlowNames
                .computeIfAbsent(trackedObjectNameMapping.getTrackedObjectGroupId(), key -> new ArrayList<>())
                .add(trackedObjectNameMapping.getTrackedObjectName());
        }
        return groupIdToIFlowNames;
    }

    private Map<String, TrackedObject> searchAliveObjectsByName(String agentId,
                                                                List<TrackedObjectType> objectTypes,
                                                                List<String> objectNames,
                                                                String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(objectTypes);
        if (objectNames != null) {
            trackedObjectSearchCriteria.setObjectNames(objectNames);
        }
        trackedObjectSearchCriteria.useAliveActualVersion();
        Map<String, TrackedObject> nameToObject = new LinkedHashMap<>();
        for (TrackedObject trackedObject : trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false)) {
            // When several alive actual versions share a name, the first in the search result is
            // kept.
            nameToObject.putIfAbsent(trackedObject.getName(), trackedObject);
        }
        return nameToObject;
    }

    private IntegrationSuiteMigrationEntity.SystemState buildSystemState(LandscapeItem landscapeItem,
                                                                         Map<String, TrackedObject> nameToObject,
                                                                         List<String> names) {
        // Names with no object on the system are skipped, so the id list may be shorter than
        // names. Example: names X and Y, both present with change dates d1 earlier than d2, give
        // both ids and d2; with neither present, the result is an empty list and a null date.
        List<TrackedObject> found = names.stream().map(nameToObject::get).filter(Objects::nonNull).toList();
        Date lastChangeDate = found.stream()
            .map(TrackedObject::getLastChangeDate)
            .filter(Objects::nonNull)
            .max(Date::compareTo)
            .orElse(null);
        return new IntegrationSuiteMigrationEntity.SystemState(
            landscapeItem.getId(),
            landscapeItem.getAgentId(),
            landscapeItem.getAgentSystemId(),
            found.stream().map(TrackedObject::getId).collect(Collectors.toList()),
            lastChangeDate
        );
    }

    /**
     * Only the first target system decides between not, partially and fully migrated; the other
     * systems matter only for TRANSPORTED. Example with two expected iFlows: 0 on the first system
     * gives NOT_MIGRATED and 1 gives PARTIALLY_MIGRATED. 2 on the first system with a later system
     * holding 1 gives MIGRATED, and 2 everywhere gives TRANSPORTED.
     */
    private IntegrationSuiteMigrationEntity.MigrationStatus calculateStatus(IntegrationSuiteMigrationEntity entity) {
        int expected = entity.getIflowNames().size();
        List<IntegrationSuiteMigrationEntity.SystemState> targetStates = entity.getTargetLandscapeStates();
        int foundOnFirstSystem = targetStates.isEmpty() ? 0 : targetStates.getFirst().getTrackedObjectIds().size();
        if (foundOnFirstSystem == 0) {
            return IntegrationSuiteMigrationEntity.MigrationStatus.NOT_MIGRATED;
        }
        if (foundOnFirstSystem < expected) {
            return IntegrationSuiteMigrationEntity.MigrationStatus.PARTIALLY_MIGRATED;
        }
        boolean onEverySystem = targetStates.stream().allMatch(state -> state.getTrackedObjectIds().size() >= expected);
        return onEverySystem
            ? IntegrationSuiteMigrationEntity.MigrationStatus.TRANSPORTED
            : IntegrationSuiteMigrationEntity.MigrationStatus.MIGRATED;
    }
}
