/*
 * Checks whether an IFlow configuration can be rolled back. It compares the current IFlow's
 * version with the version of the object stored on the transport item for reverting. The context
 * is added to the process's result items first. A missing package or a version mismatch then marks
 * it SKIPPED with a message, while equal versions mark the transport item as already existing and
 * return true.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiObjectRollbackExecutionValidator extends AbstractCpiObjectTransportExecutionValidator {

    public CpiObjectRollbackExecutionValidator(
        TransportDao transportDao
    ) {
        super(transportDao);
    }

    /**
     * Returns true only when the package is present and both versions compare as 0 with the
     * inherited versionNumberComparator.
     */
    public boolean validateIfItIsPossibleToRollbackIFlowConfiguration(TransportItem transportItem,
                                                                      IntegrationPackage integrationPackage,
                                                                      TrackedObject currentStateOfIFlow,
                                                                      TransportProcess transportProcess,
                                                                      ObjectTransportContext objectTransportContext) {
        // The context is registered before any check, so skipped outcomes appear in the process
        // results too.
        transportProcess.getResultItems().add(objectTransportContext);
        // With no package object, the message falls back to the current IFlow's swcName.
        if (integrationPackage == null) {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                String.format("Couldn't find package %s", currentStateOfIFlow.getSwcName())
            );
            return false;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // Only an exact version match allows the configuration rollback; any non-zero result
        // rejects it.
        int comparisonResult = versionNumberComparator.compare(currentStateOfIFlow.getVersion(), trackedObjectForReverting.getVersion());
        if (comparisonResult == 0) {
            // The item is pointed at the object for reverting rather than the current state.
            transportItem.setTrackedObject(trackedObjectForReverting);
            transportItem.setTrackedObjectId(trackedObjectForReverting.getId());
            transportItem.setStatus(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST);

            objectTransportContext.setTransportItemId(transportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM);
            return true;
        } else {
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                String.format("It is impossible to rollback IFlow configuration, because version of " +
                        "IFlow for reverting (%s) doesn't equal to the version of the current state IFlow (%s).",
                    trackedObjectForReverting.getVersion(), currentStateOfIFlow.getVersion())
            );
            return false;
        }
    }
}
