/*
 * Pairs freshly read tracked objects with their last registered versions, matched by name.
 * buildObjectVersionsPair removes each matched entry from the shared map. Once every new object
 * has passed through it, the map holds only objects that were not found again. The deletion method
 * then turns those leftovers into deletion pairs, so it has to run last.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite;

import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;
import java.util.Map;

public class ObjectVersionsPairFactory {

    public static ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            // A found object counts as updated only if its old record was deleted or its change
            // date is strictly later; with equal dates, for example both 10:00, the type is left
            // unset.
            if (
                lastRegisteredVersion.isDeleted() ||
                newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
            ) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    public static void createDeletedObjectVersionsPairsForNotFoundObjects(List<ObjectVersionsPair> preparedObjectVersionsPairs, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            // Old records already marked deleted are skipped, so a missing object yields only one
            // deletion pair.
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                preparedObjectVersionsPairs.add(objectVersionsPair);
            }
        }
    }
}
