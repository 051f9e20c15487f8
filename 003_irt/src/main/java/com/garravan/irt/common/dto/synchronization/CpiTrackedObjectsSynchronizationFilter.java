/*
 * Keeps two maps per tracked object type of the CPI platform: the names to synchronize and the
 * names already synchronized. Construction and clear rebuild both maps together, with an empty set
 * for each type from one type list. The add and set methods accept only types that are already
 * keys, and they add to the existing sets. Merging unions both maps type by type with another
 * filter of the same class, and copy duplicates every set. Two query methods inspect the name map
 * for cloud TPM and partner directory content.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@Getter
@Setter
@ToString
public class CpiTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    /**
     * The keys decide which types the add and set methods accept. In the query methods, a type
     * whose set is missing or empty counts as holding no names.
     */
    private Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap;
    private Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap;

    public CpiTrackedObjectsSynchronizationFilter() {
        initObjectTypeToObjectNamesMap();
    }

    @Override
    public String getType() {
        return "cpi-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.CPI.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        // A null argument or another subclass fails the match, and both maps stay unchanged.
        if (!(trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter)) {
            return;
        }

        // Walks a type list that may differ from the initialization list. Each type visited ends
        // up as a key with a non-null set in both maps, even when neither filter had names for it.
        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()) {
            mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType), this.objectTypeToObjectNamesMap, objectType);
            // Already-synchronized names are read straight from the other filter's map, where an
            // absent type yields null and adds nothing.
            mergeObjectNames(
                tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().get(objectType),
                this.objectTypeToAlreadySynchronizedObjectNamesMap,
                objectType
            );
        }
    }

    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        // Types that are not keys are rejected instead of getting a new entry, so only types from
        // initialization or from a merge are accepted.
        if (!this.objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).add(trackedObjectName);
    }

    /**
     * The given names are added to the existing set rather than replacing it.
     */
    public void setTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!this.objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    public void setAlreadySynchronizedTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        // Checks the already-synchronized map's keys, which initialization and merge keep in line
        // with the name map's keys.
        if (!this.objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }
        objectTypeToAlreadySynchronizedObjectNamesMap.get(trackedObjectType).addAll(trackedObjectName);
    }

    public void clear() {
        // Replaces both maps with new ones holding empty sets. Sets obtained before the call keep
        // their contents but no longer belong to this filter.
        initObjectTypeToObjectNamesMap();
    }

    @Override
    public CpiTrackedObjectsSynchronizationFilter copy() {
        // The constructor already fills default empty sets. Each entry of this filter then
        // overwrites its key with a new set, and keys that exist only in the defaults stay empty.
        CpiTrackedObjectsSynchronizationFilter newFilter = new CpiTrackedObjectsSynchronizationFilter();
        objectTypeToObjectNamesMap.forEach((type, names) ->
            newFilter.getObjectTypeToObjectNamesMap().put(type, names == null ? null : new HashSet<>(names)));
        objectTypeToAlreadySynchronizedObjectNamesMap.forEach((type, names) ->
            newFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().put(type, names == null ? null : new HashSet<>(names)));
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // A missing type is only logged, and HashMap.get then returns null.
        if (!this.objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
        }
        return objectTypeToObjectNamesMap.get(trackedObjectType);
    }

    public boolean hasAnyCloudTpmObjects() {
        // A type with no entry yields null, which CollectionUtils.isNotEmpty treats as empty.
        return TrackedObjectType.getCloudTpmObjectTypes()
            .stream()
            .map(objectTypeToObjectNamesMap::get)
            .anyMatch(CollectionUtils::isNotEmpty);
    }

    public boolean hasPdPartnersOnlyWithEmptyPartnerDirectoryParameterAndAlternativePartner() {
        Set<String> pdPartnerNames = objectTypeToObjectNamesMap.get(TrackedObjectType.PD_PARTNER);
        boolean hasPdPartnerObjects = CollectionUtils.isNotEmpty(pdPartnerNames);
        // isEmpty counts null as empty, and allMatch is true for an empty stream. PD_PARTNER {p1}
        // with every parameter and alternative partner type empty or absent gives true. One name
        // in any of those types gives false.
        boolean arePartnerDirectoryParametersEmpty = TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes()
            .stream()
            .map(objectTypeToObjectNamesMap::get)
            .allMatch(CollectionUtils::isEmpty);

        return hasPdPartnerObjects && arePartnerDirectoryParametersEmpty;
    }

    private void mergeObjectNames(
        Set<String> objectNamesFromAnotherFilter,
        Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap,
        TrackedObjectType objectType) {
        Set<String> tempNames = new HashSet<>();
        // Taking the map as a parameter rather than using a field lets the same helper serve both
        // maps.
        if (objectTypeToObjectNamesMap.get(objectType) != null) {
            tempNames.addAll(objectTypeToObjectNamesMap.get(objectType));
        }
        if (objectNamesFromAnotherFilter != null) {
            tempNames.addAll(objectNamesFromAnotherFilter);
        }
        // Puts a fresh set on every call, so no set from the other filter is ever stored here.
        objectTypeToObjectNamesMap.put(objectType, tempNames);
    }

    private void initObjectTypeToObjectNamesMap() {
        objectTypeToObjectNamesMap = new HashMap<>();
        objectTypeToAlreadySynchronizedObjectNamesMap = new HashMap<>();

        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter()) {
            objectTypeToObjectNamesMap.put(objectType, new HashSet<>());
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }
    }
}
