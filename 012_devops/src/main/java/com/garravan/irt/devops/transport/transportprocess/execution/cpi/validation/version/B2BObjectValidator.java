/*
 * Runs three locked-version checks on B2B objects before a transport item is imported, each
 * reading the landscape's workflow, the source object's type and transport history through
 * TransportDao. Each check ends in one of three ways: skipped when the workflow or type is out of
 * scope, passed when nothing conflicts or the conflict is suppressed (a "[suppressed]" warning is
 * appended to the context), or failed. On failure the shared ObjectTransportContext is set to
 * SKIPPED and gets a cause and error text, and that accumulated error text is copied onto the
 * transport item, which is then persisted. Callers read the outcome through the result's skipped
 * and valid flags.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.dto.ActiveTransportWithOlderObjectVersionResult;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.CommonConstants;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.CauseOfSkipped;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class B2BObjectValidator {

    /**
     * Used both for the history lookups and for saving the failed transport item.
     */
    private final TransportDao transportDao;

    /**
     * Looks for still-active transports that hold an older version of the same object group, so
     * importing this newer one would leave them behind.
     */
    B2BObjectValidationResult validateIfActiveTransportWithOlderDesignObjectVersionExistsB2B(
            ObjectTransportContext objectTransportContext,
            Transport transport,
            TransportItem sourceTransportItem,
            TrackedObject sourceTrackedObject,
            boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // Outside the locked-version workflow this check returns skipped (true, false).
        if (
                transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION
        ) {
            TrackedObjectType trackedObjectType = sourceTrackedObject.getObjectType();
            // Only types in the TPM set without versioned types go on to the lookup; every other
            // type returns skipped.
            boolean blockedObjectType = TrackedObjectType.getTpmObjectTypesWithoutVersionedObjectTypes().contains(trackedObjectType);
            if (!blockedObjectType) {
                return new B2BObjectValidationResult(true, false);
            }
            // Query inputs are the source agent id, the transport's group id, the object's group
            // id and its last change date, which is the point the older versions are measured
            // against.
            List<ActiveTransportWithOlderObjectVersionResult> activeTransportsInfoWithOlderObjectVersions =
                    transportDao.getActiveTransportsWithOlderObjectVersionWithSameAgentId(
                            objectTransportContext.getSourceAgentId(),
                            transport.getGroupId(),
                            sourceTrackedObject.getGroupId(),
                            sourceTrackedObject.getLastChangeDate()
                    );

            // No older active transport found: the check ran and passed.
            if (activeTransportsInfoWithOlderObjectVersions.isEmpty()) {
                return new B2BObjectValidationResult(false, true);
            }

            // One cause text serves both the error and the warning branch; each found transport is
            // rendered as id, revision and change time and joined with commas, e.g. "T1 (object
            // revision: 3, changed at ...), T2 (object revision: 4, changed at ...)".
            String rootCause = "Active transport(s) were found with older object versions (than current revision %d that was changed on %s at %s): [%s]".formatted(
                    sourceTrackedObject.getRevision(),
                    sourceTrackedObject.getDeserializedAdditionalData().getSystemId(),
                    CommonConstants.DATE_FORMAT_FOR_TRACES.format(sourceTrackedObject.getLastChangeDate()),
                    activeTransportsInfoWithOlderObjectVersions.stream()
                            .map(item -> "%s (object revision: %d, changed at %s)".formatted(
                                    item.getTechnicalTransportId(),
                                    item.getTrackedObjectRevision(),
                                    CommonConstants.DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate()))
                            )
                            .collect(Collectors.joining(", "))
            );

            // Landscape-level switch from the landscape's additional data; here it only takes
            // effect for auxiliary types.
            final boolean suppressWarningsForAuxiliaryB2BObjects = transport.getLandscape()
                    .getDeserializedAdditionalData()
                    .isSuppressWarningsForAuxiliaryB2BObjects();

            // Fails unless the caller asked to suppress, or the landscape switch is on and the
            // type is auxiliary. Example: suppress=false, switch=true, auxiliary type gives !true
            // || !true = false, so the warning branch runs; the same flags with a non-auxiliary
            // type give true and the item fails.
            if (
                    !suppressLockedVersionWorkflowValidationsWhenPossible && (
                            !suppressWarningsForAuxiliaryB2BObjects || !TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType)
                    )
            ) {
                String errorMessage = ("%s. You can suppress this exception by selecting import once again, " +
                        "note that this will prevent import of the found active and pending transports above.").formatted(rootCause);
                // Order matters: append to the context first, then copy the context's whole
                // accumulated error text (including text from earlier checks) onto the item, then
                // persist the item.
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.ACTIVE_B2B_TRANSPORT_WITH_OLDER_STATE_EXISTS);
                objectTransportContext.appendToErrorMessage(errorMessage);
                sourceTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
                transportDao.updateTransportItem(sourceTransportItem);
                // Ran and failed; callers detect this with notSkippedAndNotValid.
                return new B2BObjectValidationResult(false, false);
            } else {
                // A suppressed conflict passes but leaves its cause in the context's warnings.
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);
                return new B2BObjectValidationResult(false, true);
            }
        }

        // Non-locked workflows skip this check.
        return new B2BObjectValidationResult(true, false);
    }

    /**
     * Checks the opposite direction from the older-version check: transports that have already
     * imported a newer version of the same object group. Suppression here is limited to auxiliary
     * types, and a suppressed pass also returns the conflicting transports.
     */
    B2BObjectValidationResult validateIfTransportWithNewerDesignObjectVersionImportedExistsB2B(
            ObjectTransportContext objectTransportContext,
            Transport transport,
            TransportItem sourceTransportItem,
            TrackedObject sourceTrackedObject,
            boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        TrackedObjectType trackedObjectType = sourceTrackedObject.getObjectType();

        if (
                transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION
        ) {
            // Same type filter as the older-version check; types outside it return skipped.
            boolean blockedObjectType = TrackedObjectType.getTpmObjectTypesWithoutVersionedObjectTypes().contains(trackedObjectType);

            if (!blockedObjectType) {
                return new B2BObjectValidationResult(true, false);
            }
            List<TransportsThatHaveNewerObjectVersionImportedResult> transportsInfoThatHaveNewerObjectVersionImported =
                    transportDao.getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(
                            objectTransportContext.getSourceAgentId(),
                            transport.getGroupId(),
                            sourceTrackedObject.getGroupId(),
                            sourceTrackedObject.getLastChangeDate()
                    );

            // Nothing newer imported: ran and passed, with no transport list attached.
            if (transportsInfoThatHaveNewerObjectVersionImported.isEmpty()) {
                return new B2BObjectValidationResult(false, true);
            }

            // Built the same way as the older-version cause text, listing id, revision and change
            // time per transport.
            String rootCause = "Transport(s) were found with newer object version already imported (than current revision %d that was changed on %s at %s): [%s].".formatted(
                    sourceTrackedObject.getRevision(),
                    sourceTrackedObject.getDeserializedAdditionalData().getSystemId(),
                    CommonConstants.DATE_FORMAT_FOR_TRACES.format(sourceTrackedObject.getLastChangeDate()),
                    transportsInfoThatHaveNewerObjectVersionImported.stream()
                            .map(item -> "%s (object revision: %d, changed at %s)".formatted(
                                            item.getTechnicalTransportId(),
                                            item.getTrackedObjectRevision(),
                                            CommonConstants.DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())
                                    )
                            )
                            .collect(Collectors.joining(", "))
            );

            // Landscape switch that, like the caller's flag, can suppress only auxiliary types in
            // this check.
            final boolean suppressWarningsForAuxiliaryB2BObjects = transport.getLandscape()
                    .getDeserializedAdditionalData()
                    .isSuppressWarningsForAuxiliaryB2BObjects();

            // only auxiliary objects can be suppressed; other types always fail
            if (
                    (suppressLockedVersionWorkflowValidationsWhenPossible || suppressWarningsForAuxiliaryB2BObjects)
                            && TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType)
            ) {
                // Example: suppress=false, switch=true with an auxiliary type passes here with a
                // warning; a non-auxiliary type falls through to failure whatever the flags are.
                // The pass carries the found transports in the result.
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);
                return new B2BObjectValidationResult(
                        false, true, transportsInfoThatHaveNewerObjectVersionImported
                );
            }
            String warningMessage;
            // Auxiliary types are told that importing again suppresses the failure; other types,
            // which no flag can suppress, are told to cancel the ticket.
            if (TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType)) {
                warningMessage = ("%s%nYou can suppress this exception by selecting import once again, " +
                        "note that the version of the object will be taken from the newer ticket with the newer version.").formatted(rootCause);
            } else {
                // Reads the first ticket, so this branch expects the transport to have at least
                // one ticket; an empty list would throw here.
                warningMessage = "%s%nCancel the current ticket %s and continue with more actual tickets or create a new ticket.".formatted(
                        rootCause, transport.getTickets().get(0).getTechnicalTicketId()
                );
            }
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            // The recorded cause depends on whether the type is auxiliary.
            objectTransportContext.getCausesOfSkipped().add(
                    TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(trackedObjectType) ?
                            CauseOfSkipped.B2B_TRANSPORT_WITH_NEWER_B2B_AUXILIARY_OBJECT_STATE_IMPORTED_EXISTS :
                            CauseOfSkipped.B2B_TRANSPORT_WITH_NEWER_STATE_IMPORTED_EXISTS
            );
            // Appended as error text, then the accumulated error text is copied to the item and
            // persisted, as in the other failure paths.
            objectTransportContext.appendToErrorMessage(warningMessage);
            sourceTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(sourceTransportItem);
            return new B2BObjectValidationResult(false, false);
        }

        // Non-locked workflows skip this check.
        return new B2BObjectValidationResult(true, false);
    }

    /**
     * For auxiliary types under the locked-version workflow, checks that the object currently on
     * the target system is referenced by at least one target transport item; if none references
     * it, the target state did not come through a transport and importing would overwrite it.
     */
    TargetVersionValidationResult validateIfTargetObjectWasNotModifiedOutsideGarravanTool(
            ObjectTransportContext objectTransportContext,
            Transport transport,
            TransportItem sourceTransportItem,
            TrackedObject sourceTrackedObject,
            TrackedObject targetTrackedObject,
            boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // With no target object, or outside the locked-version workflow, the check is skipped.
        if (
                targetTrackedObject != null &&
                        transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION
        ) {
            // This filter uses the auxiliary type set, not the set used by the other two checks;
            // non-auxiliary types skip.
            boolean blockedObjectType = TrackedObjectType.getTpmAuxiliaryObjectTypes().contains(sourceTrackedObject.getObjectType());
            if ( 
                    !blockedObjectType
            ) {
                return new TargetVersionValidationResult(true, false);
            }
            // Any target transport item referencing the target object's id counts as coming
            // through a transport, and the check passes.
            List<TransportItem> targetTransportItems = transportDao.getTargetTransportItemsByTrackedObjectId(targetTrackedObject.getId());
            if (CollectionUtils.isNotEmpty(targetTransportItems)) {
                return new TargetVersionValidationResult(false, true);
            }

            String rootCause = "The latest version of this object is found on the target system but it doesn't belong to any Garravan transports.\nThis usually means the object was modified manually or outside of the Garravan tool.";
            // Since only auxiliary types reach this point, the landscape switch needs no type test
            // here.
            boolean suppressWarningsForAuxiliaryB2BObjects = transport.getLandscape().getDeserializedAdditionalData().isSuppressWarningsForAuxiliaryB2BObjects();
            
            // Either flag is enough to suppress. Example: both false fails the item;
            // suppress=false with switch=true appends a warning and passes.
            if (
                    !suppressLockedVersionWorkflowValidationsWhenPossible &&
                            !suppressWarningsForAuxiliaryB2BObjects
            ) {
                String errorMessage = "%s. You can suppress this exception by selecting import once again, note that the target state of the object will be overwritten.".formatted(rootCause);
                // Same failure sequence as the other checks: status, cause, appended error text,
                // copy to the item, persist.
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.B2B_TARGET_VERSION_WAS_UPDATE_BY_ANOTHER_USER);
                objectTransportContext.appendToErrorMessage(errorMessage);
                sourceTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
                transportDao.updateTransportItem(sourceTransportItem);
                return new TargetVersionValidationResult(false, false);
            } else {
                // Suppressed: passes with the cause kept as a warning.
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);
                return new TargetVersionValidationResult(false, true);
            }
        }

        // No target object or non-locked workflow: skipped.
        return new TargetVersionValidationResult(true, false);
    }

}
