/*
 * Service that splits a list of tracked objects in place. Objects in the groups to be checked
 * whose type is not in the transportable set are moved out of the caller's list and returned. When
 * the group set is null or empty, every object is checked.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Finds objects that are excluded from transport: objects the ticket holds on purpose (their group
 * is among the given group ids) but whose type can't be transported. Excluded objects are removed
 * from the caller's list and returned.
 */
@Slf4j
@Service
public class ExclusionRulesFilteringService {

    public List<TrackedObject> filterTrackedObjectsThatAreExcludedFromTransport(
        List<TrackedObject> trackedObjectsToFilter,
        Set<String> trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering,
        String landscapeId,
        boolean batchMode
    ) {
        List<TrackedObject> excludedTrackedObjects = new ArrayList<>();
        // The set of transportable types comes from the TrackedObjectType enum. Any type missing
        // from it is excluded once its object is checked.
        Set<TrackedObjectType> allowedForTransport = TrackedObjectType.getAllowedForTransport();
        // The iterator's remove shrinks the caller's list during the loop without a
        // ConcurrentModificationException. The caller must therefore pass a modifiable list,
        // otherwise remove throws UnsupportedOperationException.
        Iterator<TrackedObject> iterator = trackedObjectsToFilter.iterator();
        while (iterator.hasNext()) {
            TrackedObject trackedObject = iterator.next();
            // Example: with groups {g1}, an object of group g2 is kept whatever its type, while an
            // object of group g1 with a non-transportable type is excluded. The landscape id is
            // only used in the log line.
            boolean shouldBeChecked = CollectionUtils.isEmpty(trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering)
                || trackedObjectGroupIdsThatShouldBeCheckedDuringFiltering.contains(trackedObject.getGroupId());
            if (shouldBeChecked && !allowedForTransport.contains(trackedObject.getObjectType())) {
                excludedTrackedObjects.add(trackedObject);
                iterator.remove();
            }
        }
        log.debug("{} objects are excluded from transport on landscape {}", excludedTrackedObjects.size(), landscapeId);
        return excludedTrackedObjects;
    }
}
