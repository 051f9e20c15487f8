/*
 * Copies a freshly built tracked object's version, undelete state, linked names and merged
 * additional data onto the stored object, and writes the stored object back only if one of these
 * changed it.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class CloudTpmSynchronizationUtilsService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Returns true only when it wrote an update. Deletion only ever goes one way: a deleted stored
     * object is revived by a live new one, but a deleted new object never marks the stored one
     * deleted.
     */
    boolean updateIfNecessary(TrackedObject newTrackedObject, TrackedObject oldTrackedObject, boolean batchMode) {
        boolean objectHasBeenChanged = false;
        if (!Objects.equals(oldTrackedObject.getVersion(), newTrackedObject.getVersion())) {
            oldTrackedObject.setVersion(newTrackedObject.getVersion());
            objectHasBeenChanged = true;
        }
        if (oldTrackedObject.isDeleted() && !newTrackedObject.isDeleted()) {
            oldTrackedObject.setDeleted(false);
            objectHasBeenChanged = true;
        }
        // The serialized additional data is captured before any change and must be non-null,
        // because equals is called on it below.
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();
        // Linked names are replaced wholesale first, then the rest of the new data is merged in.
        oldTrackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(newTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames());
        oldTrackedObject.getDeserializedAdditionalData().mergeAdditionalData(newTrackedObject.getDeserializedAdditionalData());
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();
        // Change is detected by comparing the serialized strings. If the merge serializes to the
        // same text as before, this step does not force an update.
        if (!oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate)) {
            objectHasBeenChanged = true;
        }
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
            log.debug("Update latest version of {} {} forcibly", oldTrackedObject.getObjectType().getTitle(), oldTrackedObject.getName());
            return true;
        }
        return false;
    }
}
