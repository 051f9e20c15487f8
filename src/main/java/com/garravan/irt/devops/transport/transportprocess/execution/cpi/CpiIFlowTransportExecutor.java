/*
 * Import and rollback executor for CPI iFlows, run one object after another over the contexts
 * built by initResultItems. For each object it skips what has no source or is not an iFlow, then
 * either rolls back to the stored prior state or, after the validator allows it, records the
 * current target object and uploads the source payload. A RuntimeException on one object marks
 * only that object FAILED and writes the message to its target item. A map of already processed
 * objects is shared by all imports of one run, and the process is synced after every object that
 * reaches an upload attempt.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIFlowUploader;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportExecutor;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProcessExecutionService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectImportExecutionValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Import and rollback of CPI iFlows: the stored iFlow archive of the source version (import) or of
 * the state before the import (rollback) is uploaded to the target tenant. Imports go through
 * CpiObjectImportExecutionValidator first. Other CPI object types are reported as skipped.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowTransportExecutor implements TransportExecutor {

    private final CpiIFlowUploader cpiIFlowUploader;
    private final CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final AgentDao agentDao;

    @Override
    public boolean supports(StartTransportProcessRequest startTransportProcessRequest) {
        Transport transport = startTransportProcessRequest.getTransport();
        // Platform and process type must both match; completion types are rejected first, and the
        // switch then admits only the four plain import and rollback types, so every PI type falls
        // to default and returns false.
        return Platform.CPI.equals(transport.getLandscape().getPlatform())
            && !startTransportProcessRequest.getTransportProcessType().isTransportProcessCompletion()
            && switch (startTransportProcessRequest.getTransportProcessType()) {
                case IMPORT, BATCH_IMPORT, ROLLBACK, BATCH_ROLLBACK -> true;
                default -> false;
            };
    }

    @Override
    public void execute(TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        // Builds the contexts; the loop below walks them in the order of the request's target
        // items.
        TransportProcessExecutionService.initResultItems(transportProcess);
        // Indexes every item of the transport by id, so target, source and previous items are all
        // found here; a repeated id keeps the first item.
        Map<String, TransportItem> idToItem = request.getTransport().getTransportItems()
            .stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));
        // Created once per execute call and handed to the validator for every object, so objects
        // imported earlier in this run are visible to later ones.
        Map<String, ObjectTransportContext> alreadyProcessedObjects = new HashMap<>();
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            TransportItem targetTransportItem = idToItem.get(objectTransportContext.getTransportItemId());
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Skipped without a target item update and without a progress log or sync, because
            // continue jumps past them.
            if (sourceTrackedObject == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("Source object of the transport item is not found");
                continue;
            }
            // Set before the type check, so skipped non-iFlow objects still carry a name and type
            // in the results.
            objectTransportContext.setTransportedObject(new TransportedCpiObject(sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()));
            // Only CPI_IFLOW objects are uploaded; every other type is reported as SKIPPED, naming
            // the type.
            if (sourceTrackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(String.format("Transport of %s objects is not supported", sourceTrackedObject.getObjectType()));
                continue;
            }
            // A per-object try, so one failed upload or lookup does not stop the remaining
            // objects.
            try {
                if (request.isRollback()) {
                    rollbackIFlow(objectTransportContext, targetTransportItem, request);
                } else {
                    importIFlow(objectTransportContext, targetTransportItem, idToItem, alreadyProcessedObjects, request);
                }
            } catch (RuntimeException ex) {
                log.error("Transport of " + sourceTrackedObject.getName() + " failed", ex);
                objectTransportContext.setStatus(TransportProcessStatus.FAILED);
                objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                targetTransportItem.setErrorMessage(ExceptionUtils.getMessage(ex));
                transportDao.updateTransportItem(targetTransportItem, request.isUseBatchSqlSession());
            }
            // Reached after an import, a rollback, an early return inside them, or a caught
            // failure, so each of these is logged and synced at once.
            transportProcess.logProgress(String.format("%s: %s", sourceTrackedObject.getName(), objectTransportContext.getStatus()));
            transportProcess.syncResult();
        }
    }

    private void importIFlow(
        ObjectTransportContext objectTransportContext,
        TransportItem targetTransportItem,
        Map<String, TransportItem> idToItem,
        Map<String, ObjectTransportContext> alreadyProcessedObjects,
        StartTransportProcessRequest request
    ) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
        Agent targetAgent = loadTargetAgent(request);
        // Uses the item named as previous when it is in the map, otherwise the source item.
        // Example: previous id P found gives item P; previous id null or not found gives the
        // source item.
        TransportItem prevTransportItem = idToItem.getOrDefault(targetTransportItem.getPrevTransportItemId(), idToItem.get(targetTransportItem.getSourceTransportItemId()));
        // Keeps the prev object from initResultItems; only when it is null is it filled from the
        // chosen item, or from the source object when that item has none.
        if (objectTransportContext.getPrevTrackedObject() == null) {
            objectTransportContext.setPrevTrackedObject(prevTransportItem != null && prevTransportItem.getTrackedObject() != null
                ? prevTransportItem.getTrackedObject()
                : sourceTrackedObject);
        }
        // The validator can change the context as well as return a boolean; its effect on the
        // status is checked right after.
        boolean importAllowed = cpiObjectImportExecutionValidator.validateIfItIsPossibleToPerformImport(
            objectTransportContext,
            targetAgent,
            sourceTrackedObject.getName(),
            sourceTrackedObject.getObjectType(),
            request.getTransport(),
            request.getTargetLandscapeItem(),
            prevTransportItem,
            targetTransportItem,
            idToItem,
            null,
            null,
            alreadyProcessedObjects,
            request.isSuppressValidationWhenPossible()
        );
        // No upload and no item save in either case; the status the validator set on the context
        // stands.
        if (!importAllowed || objectTransportContext.getStatus() == TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM) {
            return;
        }
        // Looked up before the upload so it reflects the target as it was; when the iFlow does not
        // exist on the target yet, no prior-state id is recorded.
        TrackedObject currentTargetObject = findLatestTargetObject(targetAgent, sourceTrackedObject, request.isUseBatchSqlSession());
        if (currentTargetObject != null) {
            targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(currentTargetObject.getId());
        }
        // Uploads the stored source payload; if loading or uploading throws, the item below is not
        // updated and execute's catch records the failure.
        cpiIFlowUploader.createOrUpdateIFlow(targetAgent, sourceTrackedObject, loadPayload(sourceTrackedObject), false);
        targetTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
        targetTransportItem.setErrorMessage(null);
        // The prior-state id set on the deserialized additional data is serialized into the item
        // before it is saved.
        targetTransportItem.serializeAdditionalData();
        transportDao.updateTransportItem(targetTransportItem, request.isUseBatchSqlSession());
        // The context becomes IMPORTED_SUCCESSFULLY only after the upload and the save have both
        // returned.
        objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
    }

    private void rollbackIFlow(ObjectTransportContext objectTransportContext, TransportItem targetTransportItem, StartTransportProcessRequest request) {
        // Only items this transport imported successfully can be rolled back; an already REVERTED
        // item is skipped, so a second rollback does nothing.
        if (targetTransportItem.getStatus() != TransportItemStatus.IMPORTED_SUCCESSFULLY) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("The object was not imported by this transport, nothing to roll back");
            return;
        }
        TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();
        // Without a stored prior version there is nothing to upload; the object is left on the
        // target and reported as SKIPPED.
        if (trackedObjectForReverting == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage("The object didn't exist on the target before the import; it has to be deleted on the target system manually");
            return;
        }
        // Uploads the payload of the prior version, which replaces the imported iFlow on the
        // target.
        cpiIFlowUploader.createOrUpdateIFlow(loadTargetAgent(request), trackedObjectForReverting, loadPayload(trackedObjectForReverting), false);
        targetTransportItem.setStatus(TransportItemStatus.REVERTED);
        // The target item now refers to the reverted version, is marked REVERTED and has its error
        // cleared before it is saved.
        targetTransportItem.setTrackedObjectId(trackedObjectForReverting.getId());
        targetTransportItem.setErrorMessage(null);
        transportDao.updateTransportItem(targetTransportItem, request.isUseBatchSqlSession());
        objectTransportContext.setStatus(TransportProcessStatus.REVERTED);
    }

    /**
     * The agents of the transport's landscape carry a password stub; the upload needs the stored
     * credentials.
     */
    private Agent loadTargetAgent(StartTransportProcessRequest request) {
        // Looked up by id within the request's organization; called once per imported or rolled
        // back object.
        return agentDao.getByIdAndOrganizationId(request.getTargetAgent().getId(), request.getOrganizationId(), request.isUseBatchSqlSession());
    }

    private TrackedObject findLatestTargetObject(Agent targetAgent, TrackedObject sourceTrackedObject, boolean batchMode) {
        // Searches the target agent for the latest objects of the same type and name as the
        // source; of several results the first in DAO order is used, and an empty result gives
        // null.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
                .agentId(targetAgent.getId())
                .isLastObjects(true)
                .objectTypes(Collections.singletonList(sourceTrackedObject.getObjectType()))
                .objectNames(Collections.singletonList(sourceTrackedObject.getName()))
                .build(),
            batchMode
        );
        return trackedObjects.isEmpty() ? null : trackedObjects.getFirst();
    }

    private byte[] loadPayload(TrackedObject trackedObject) {
        // A missing payload id throws IllegalStateException, a RuntimeException, so execute's
        // catch marks the object FAILED with this message.
        if (trackedObject.getPayloadId() == null) {
            throw new IllegalStateException(String.format("%s (version %s) has no stored payload", trackedObject.getName(), trackedObject.getVersion()));
        }
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(trackedObject.getPayloadId(), trackedObject.getOrganizationId(), false);
        // The blob is stored compressed; the uploader receives the decompressed bytes.
        return blobStoreEntry.getDecompressedPayload();
    }
}
