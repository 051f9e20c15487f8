/*
 * Execution stage of a transport process, called with the request id taken from a Camel header. It
 * loads the registered process, marks the stage, selects the first executor whose supports accepts
 * the request, and surrounds the run with progress logs and syncs. initResultItems is the shared
 * helper executors call first to build one ObjectTransportContext per target item, linking each to
 * its source object and to the object on the previous system.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Execution stage of the transport process pipeline: picks the executor for the process type and
 * platform and lets it work on the target system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessExecutionService {

    private final TransportProcessManager transportProcessManager;
    /**
     * All TransportExecutor beans are injected; the order of this list decides which one wins when
     * several match.
     */
    private final List<TransportExecutor> transportExecutors;

    /**
     * The Camel Header annotation binds the requestId message header to this parameter.
     */
    public TransportProcess executeTransportProcess(@Header("requestId") String requestId) {
        // Only processes already registered with the manager can be executed; an unknown id fails
        // immediately.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(requestId)
            .orElseThrow(() -> new ApplicationException("Transport process " + requestId + " is not registered"));
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();

        // Set before the executor lookup, so a process with no matching executor still ends up in
        // EXECUTION.
        transportProcess.setStage(TransportProcessStage.EXECUTION);
        TransportExecutor transportExecutor = transportExecutors.stream()
            .filter(executor -> executor.supports(startTransportProcessRequest))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format(
                "%s of transports is not available for %s landscapes",
                startTransportProcessRequest.getTransportProcessType(),
                startTransportProcessRequest.getTransport().getLandscape().getPlatform()
            )));
        // Requires a target landscape item in the request, since its description is read here.
        transportProcess.logProgress(String.format(
            "Execution on %s started",
            startTransportProcessRequest.getTargetLandscapeItem().getSystemDescription()
        ));
        // Synced once before the executor starts and once after it ends; executors may sync in
        // between.
        transportProcess.syncResult();

        // An exception from the executor propagates, so neither the finish log nor the final sync
        // happens.
        transportExecutor.execute(transportProcess);

        transportProcess.logProgress("Execution finished");
        transportProcess.syncResult();
        return transportProcess;
    }

    /**
     * One context per target transport item, holding the source object and the object on the
     * previous system.
     */
    public static void initResultItems(TransportProcess transportProcess) {
        // Static so any executor can call it; it appends to the process's result items and returns
        // nothing.
        StartTransportProcessRequest request = transportProcess.getStartTransportProcessRequest();
        Transport transport = request.getTransport();
        // All items of the transport, so source, previous and target items are all found by id; a
        // repeated id keeps the first item.
        Map<String, TransportItem> idToItem = transport.getTransportItems()
            .stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));
        // Null when the request has no previous landscape item, so the fallback below never
        // applies then.
        String prevLandscapeItemId = request.getPrevLandscapeItem() != null ? request.getPrevLandscapeItem().getId() : null;
        for (TransportItem targetTransportItem : request.getTargetTransportItems()) {
            TransportItem sourceTransportItem = idToItem.get(targetTransportItem.getSourceTransportItemId());
            TransportItem prevTransportItem = idToItem.get(targetTransportItem.getPrevTransportItemId());
            // Fallback when the target item names no previous item that can be found: if the
            // source item sits on the previous landscape item, it is the previous state. Example:
            // the source item is on L1, the previous landscape item is L1 and the previous id
            // finds nothing, so prev becomes the source item.
            if (prevTransportItem == null && sourceTransportItem != null && sourceTransportItem.getLandscapeItemId() != null
                && sourceTransportItem.getLandscapeItemId().equals(prevLandscapeItemId)) {
                prevTransportItem = sourceTransportItem;
            }
            // Either tracked object is null when its item is not among the transport's items;
            // executors must handle a null source.
            ObjectTransportContext objectTransportContext = new ObjectTransportContext(
                sourceTransportItem != null ? sourceTransportItem.getTrackedObject() : null,
                prevTransportItem != null ? prevTransportItem.getTrackedObject() : null
            );
            // This id is the only link from a context back to its target item; executors look the
            // item up with it.
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            transportProcess.getResultItems().add(objectTransportContext);
        }
    }
}
