/*
 * Checks, after a target system sync, whether a PI file or CTS transport has been imported and
 * updates the target transport items to match. It first searches the target agent's latest tracked
 * objects for the transport object name built from the transport's external id. With no hit,
 * result items whose target item is still NOT_IMPORTED_YET are marked SKIPPED and nothing is
 * saved. Otherwise each result item's source object is looked up by name and type among the
 * target's latest objects. The matching target item is then linked to that object, marked imported
 * and saved through TransportDao.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportExecutor;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProcessExecutionService;
import com.garravan.irt.pro.simplequery.dto.TransportObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * PI file and CTS transports are imported on the PI system itself. After a synchronization of the
 * target system this executor checks whether the import of the real transport shows up there and,
 * if so, links each target item to the synchronized target object and marks it imported.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiFileOrCtsTransportImportCheckExecutor implements TransportExecutor {

    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;

    @Override
    public boolean supports(StartTransportProcessRequest startTransportProcessRequest) {
        // Selection depends on the process type alone; no other field of the request is consulted.
        return startTransportProcessRequest.getTransportProcessType() == TransportProcessType.PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT;
    }

    @Override
    public void execute(TransportProcess transportProcess) {
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        Transport transport = request.getTransport();
        Agent targetAgent = request.getTargetAgent();
        // This batch flag is passed on to every DAO search and update in this run.
        boolean batchMode = request.isUseBatchSqlSession();
        // Called first because both branches below iterate transportProcess.getResultItems().
        TransportProcessExecutionService.initResultItems(transportProcess);

        // The transport itself is tracked as an object on the target, and its presence among the
        // latest objects is taken as proof of the import; the name comes from
        // buildTransportObjectName with the external id and the flag true.
        List<TrackedObject> importedTransportObjects = searchLatestObjects(
            targetAgent,
            Collections.singletonList(TransportObject.buildTransportObjectName(transport.getExternalId(), true)),
            batchMode
        );
        // Indexed by item id for lookup from the result items; when an id occurs twice, the first
        // item is kept.
        Map<String, TransportItem> targetItems = request.getTargetTransportItems()
            .stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));

        if (importedTransportObjects.isEmpty()) {
            transportProcess.logProgress(String.format("Transport %s is not imported on %s yet", transport.getExternalId(), targetAgent.getSystemId()));
            for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
                TransportItem targetTransportItem = targetItems.get(objectTransportContext.getTransportItemId());
                // Only items still NOT_IMPORTED_YET are marked skipped; items in any other status
                // keep the result they already had.
                if (targetTransportItem.getStatus() == TransportItemStatus.NOT_IMPORTED_YET) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage("The transport is not imported on the target system yet");
                }
            }
            // In this branch no transport item is saved.
            return;
        }

        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            TransportItem targetTransportItem = targetItems.get(objectTransportContext.getTransportItemId());
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Without a source object there is no name to search for on the target.
            if (sourceTrackedObject == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("Source object of the transport item is not found");
                continue;
            }
            // The transported object is recorded from the source's name and type even when the
            // lookup below finds nothing.
            objectTransportContext.setTransportedObject(new TransportedCpiObject(sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()));
            // The search is by name only and the filter then demands the same type, because
            // objects of different types can share a name; the first match is used.
            TrackedObject targetTrackedObject = searchLatestObjects(targetAgent, Collections.singletonList(sourceTrackedObject.getName()), batchMode)
                .stream()
                .filter(trackedObject -> trackedObject.getObjectType() == sourceTrackedObject.getObjectType())
                .findFirst()
                .orElse(null);
            // The transport is imported, but this object is absent from the synced target; the
            // target item stays unchanged and unsaved.
            if (targetTrackedObject == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("The object is not found on the target system after the import of the transport");
                continue;
            }
            // Both the object reference and its id are set before saving, and any earlier error
            // message is cleared.
            targetTransportItem.setTrackedObject(targetTrackedObject);
            targetTransportItem.setTrackedObjectId(targetTrackedObject.getId());
            targetTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
            targetTransportItem.setErrorMessage(null);
            transportDao.updateTransportItem(targetTransportItem, batchMode);
            objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
        }
        transportProcess.logProgress(String.format("Import of transport %s was found on %s", transport.getExternalId(), targetAgent.getSystemId()));
    }

    /**
     * Restricted to the agent's organization, the agent's id and the latest object versions.
     */
    private List<TrackedObject> searchLatestObjects(Agent agent, List<String> objectNames, boolean batchMode) {
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .isLastObjects(true)
                .objectNames(objectNames)
                .build(),
            batchMode
        );
    }
}
