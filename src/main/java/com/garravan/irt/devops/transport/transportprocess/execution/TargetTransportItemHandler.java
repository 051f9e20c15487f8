/*
 * Decides, from the target transport item and a per-batch map, whether an object still has to be
 * imported. A true result always comes with the context updated to the item id and the matching
 * final status, so the caller only has to stop. Nothing is saved; both methods change only the
 * context and the map.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Checks on the target transport item that decide whether an object still has to be imported.
 */
@Slf4j
@Service
public class TargetTransportItemHandler {

    /**
     * True when an earlier run already imported the item or found it on the target; the context
     * then takes over that outcome.
     */
    public boolean checkIfImportWasAlreadyProcessedBeforeOrObjectAlreadyExists(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem
    ) {
        // Test order matters: an item already imported successfully is reported as such before the
        // already-exists case.
        if (TransportItemStatus.IMPORTED_SUCCESSFULLY.equals(targetTransportItem.getStatus())) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
            return true;
        }
        // Nothing is written to the target, but the item counts as done.
        if (TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST.equals(targetTransportItem.getStatus())) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
            return true;
        }
        return false;
    }

    /**
     * Within one batch the same target object is imported once: the first context registers the
     * object name, later ones are marked as handled by the transport of the first.
     */
    public boolean checkIfImportWasAlreadyProcessedInAnotherTransport(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        String targetObjectName
    ) {
        // The map is owned by the caller and keyed by target object name; a fresh map per process
        // run keeps batches apart.
        ObjectTransportContext alreadyProcessedContext = alreadyProcessedCpiObjectsMap.get(targetObjectName);
        // Compared by identity, so checking the same context again is not treated as a duplicate;
        // it just registers itself once more.
        if (alreadyProcessedContext != null && alreadyProcessedContext != objectTransportContext) {
            log.debug("Object {} was already processed in another transport (transport item {})", targetObjectName, alreadyProcessedContext.getTransportItemId());
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT);
            // Replaces any earlier error message rather than appending to it.
            objectTransportContext.setErrorMessage(
                String.format("Object %s is handled by another transport of the same batch", targetObjectName)
            );
            return true;
        }
        // Reached only when no other context holds the name, so the first one wins. Example: c1
        // and c2 both target X; c1 is stored and gets false, c2 finds c1, is marked
        // HANDLED_BY_ANOTHER_TRANSPORT and gets true, and the map still points to c1.
        alreadyProcessedCpiObjectsMap.put(targetObjectName, objectTransportContext);
        return false;
    }
}
