/*
 * Checks whether the version being imported is older than the version already on the target
 * system, with the outcome depending on landscape settings. A negative comparison fails unless the
 * landscape allows older versions; in that case a warning is stored on the target transport item
 * instead. Composite locked-version landscapes route failures through a suppressible path that
 * records a skip cause and persists the error on the previous transport item. A missing target
 * object, a missing comparison result, or partner directory and security content types skip the
 * check entirely.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.CauseOfSkipped;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
class TargetVersionValidator {

    /**
     * Persists transport items after a warning or an error message is added to them.
     */
    private final TransportDao transportDao;

    /**
     * A negative comparison result means the version to import is lower than the target's; zero
     * and positive results pass.
     */
    TargetVersionValidationResult compareAndValidateTargetVersion(ObjectTransportContext objectTransportContext,
                                                                  TransportItem prevTransportItem,
                                                                  TransportItem targetTransportItem,
                                                                  TrackedObject prevTrackedObject,
                                                                  TrackedObject targetTrackedObject,
                                                                  Integer targetVersionComparisonResult,
                                                                  Landscape landscape,
                                                                  boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        if (targetTrackedObject != null &&
            targetVersionComparisonResult != null &&
            !TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(prevTrackedObject.getObjectType())
        ) {
            // it is valid to import the next revision after the one from the target system
            if (targetVersionComparisonResult < 0) {
                // Example: importing 1.0.2 onto a target holding 1.0.5 gives a negative result. If
                // older versions are allowed, only this text is kept as a warning and the result
                // is still valid.
                String cause = "Design version to import %s is less than design version of target object %s".formatted(
                    prevTrackedObject.getVersion(),
                    targetTrackedObject.getVersion()
                );

                if (!landscape.getDeserializedAdditionalData().isAllowTransportOfOlderVersions()) {
                    if (landscape.isCompositeWithLockedVersionWorkflow()) {
                        return prepareValidationResultForLockedVersionWorkflow(
                            objectTransportContext,
                            prevTransportItem,
                            targetTransportItem,
                            suppressLockedVersionWorkflowValidationsWhenPossible,
                            cause
                        );
                    }

                    // Non-composite path: only the context's status and error text change. No skip
                    // cause is added and no transport item is persisted.
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.appendToErrorMessage(cause);
                    return new TargetVersionValidationResult(false, false);
                } else {
                    addWarningToTransportItem(targetTransportItem, cause);
                }
            }
            // Reached for zero or positive comparisons, and for older versions the landscape
            // allows.
            return new TargetVersionValidationResult(false, true);
        } else {
            // A skipped result, so callers using notSkippedAndNotValid do not treat it as a
            // failure.
            return new TargetVersionValidationResult(true, false);
        }
    }

    /**
     * Suppression turns the failure into a pass but keeps the cause twice: as a "[suppressed]"
     * context warning and as a plain warning on the target item.
     */
    private TargetVersionValidationResult prepareValidationResultForLockedVersionWorkflow(ObjectTransportContext objectTransportContext,
                                                                                          TransportItem devTransportItem,
                                                                                          TransportItem targetTransportItem,
                                                                                          boolean suppressLockedVersionWorkflowValidationsWhenPossible,
                                                                                          String errorRootCause) {
        if (suppressLockedVersionWorkflowValidationsWhenPossible) {
            String warningMessage = "[suppressed] %s".formatted(errorRootCause);
            objectTransportContext.appendToWarningMessage(warningMessage);

            addWarningToTransportItem(targetTransportItem, errorRootCause);

            return new TargetVersionValidationResult(false, true);
        }

        String errorMessage = "%s. You can suppress that error during one more import attempt.".formatted(errorRootCause);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.TARGET_VERSION_IS_NEWER);
        objectTransportContext.appendToErrorMessage(errorMessage);
        // Unlike the message appended just above, the context's whole accumulated error message is
        // copied to the item, so earlier errors appear there too.
        devTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
        transportDao.updateTransportItem(devTransportItem);

        return new TargetVersionValidationResult(false, false);
    }

    /**
     * The warning is added to the deserialized additional data, so serializeAdditionalData must
     * run before the update for the stored form to carry it.
     */
    private void addWarningToTransportItem(TransportItem transportItem, String errorRootCause) {
        transportItem.getDeserializedAdditionalData().getValidationWarnings().add(errorRootCause);
        transportItem.serializeAdditionalData();
        transportDao.updateTransportItem(transportItem);
    }

}
