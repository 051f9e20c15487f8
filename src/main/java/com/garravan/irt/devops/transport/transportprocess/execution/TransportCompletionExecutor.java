/*
 * Completion executor that writes nothing to the target and derives each object's outcome only
 * from the stored status of its target transport item. It builds the contexts through
 * TransportProcessExecutionService.initResultItems, indexes the target items by id and maps each
 * status one to one. It neither saves items nor syncs; the execution service syncs after it
 * returns.
 */
package com.garravan.irt.devops.transport.transportprocess.execution;

import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Completion of a transport whose objects are already on the target system: nothing is written to
 * the target; the item outcomes are taken over so that finalization can move the transport to
 * IMPORTED. Items that were never imported are reported as skipped.
 */
@Slf4j
@Service
public class TransportCompletionExecutor implements TransportExecutor {

    @Override
    public boolean supports(StartTransportProcessRequest startTransportProcessRequest) {
        // Matched by identity, so other types with the transportProcessCompletion flag set are not
        // handled here.
        return startTransportProcessRequest.getTransportProcessType() == TransportProcessType.TRANSPORT_PROCESS_COMPLETION;
    }

    @Override
    public void execute(TransportProcess transportProcess) {
        // Must run first: it creates one context per target item, and the loop below has nothing
        // to work on without them.
        TransportProcessExecutionService.initResultItems(transportProcess);
        Map<String, TransportItem> targetItems = transportProcess.getStartTransportProcessRequest()
            .getTargetTransportItems()
            .stream()
            .collect(Collectors.toMap(TransportItem::getId, Function.identity(), (first, second) -> first));
        for (ObjectTransportContext objectTransportContext : transportProcess.getResultItems()) {
            // initResultItems set each context's transport item id from a target item, so the
            // lookup finds that same item.
            TransportItem targetTransportItem = targetItems.get(objectTransportContext.getTransportItemId());
            if (targetTransportItem.getStatus() == TransportItemStatus.IMPORTED_SUCCESSFULLY) {
                objectTransportContext.setStatus(TransportProcessStatus.IMPORTED_SUCCESSFULLY);
            } else if (targetTransportItem.getStatus() == TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST) {
                objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
            } else {
                // Any other stored status, for example REVERTED, means the object is not on the
                // target from this transport, so it is reported as SKIPPED with an explanation.
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage("The object was not imported to the target system, the transport can't be completed for it");
            }
        }
        // Reports how many objects were checked, whatever their outcome.
        transportProcess.logProgress(String.format("Completion checked %d objects", transportProcess.getResultItems().size()));
    }
}
