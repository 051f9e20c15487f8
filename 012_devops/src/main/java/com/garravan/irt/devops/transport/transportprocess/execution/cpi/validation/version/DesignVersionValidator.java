/*
 * Runs the design-version checks for CPI transport items, each reading the landscape's transport
 * workflow and the previous-stage tracked object and returning skipped, passed or failed. Two
 * checks apply under the locked-version workflow to CPI runtime artifact types and ask
 * TransportDao, by landscape id, for active transports with older versions or imported transports
 * with newer versions. The third applies under the latest-version workflow and fails when the
 * previous object already has a next version. Every failure marks the shared
 * ObjectTransportContext as SKIPPED, appends error text, then copies the accumulated error text to
 * the previous transport item and persists it.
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class DesignVersionValidator {

    /**
     * Shown in messages in place of a version that is null, empty or whitespace only, via
     * StringUtils.defaultIfBlank.
     */
    private static final String NO_VERSION_NUMBER_LABEL = "<no version number>";

    private final TransportDao transportDao;

    /**
     * Same idea as the B2B older-version check but for CPI runtime artifacts: scoped by landscape
     * id instead of source agent, and suppressible only by the caller's flag, not by a landscape
     * switch.
     */
    DesignVersionValidationResult validateIfActiveTransportWithOlderDesignObjectVersionExists(
            ObjectTransportContext objectTransportContext,
            Transport transport,
            TransportItem prevTransportItem,
            TrackedObject prevTrackedObject,
            boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // Both conditions must hold; otherwise the check returns skipped.
        if (
                transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION
                        && TrackedObjectType.getCpiRuntimeArtifactTypes().contains(prevTrackedObject.getObjectType())
        ) {
            // Query inputs are the landscape id, the transport's group id, the object's group id
            // and its last change date.
            List<ActiveTransportWithOlderObjectVersionResult> activeTransportsInfoWithOlderObjectVersions =
                    transportDao.getActiveTransportsWithOlderObjectVersion(
                            transport.getLandscapeId(),
                            transport.getGroupId(),
                            prevTrackedObject.getGroupId(),
                            prevTrackedObject.getLastChangeDate()
                    );

            // No older active transport found: ran and passed.
            if (activeTransportsInfoWithOlderObjectVersions.isEmpty()) {
                return new DesignVersionValidationResult(false, true);
            }

            // A blank version renders as "<no version number>"; each found transport appears as
            // e.g. "T1 (object version: 1.0.2, changed on ...)", joined with commas.
            String rootCause = "Active transport(s) were found with older design object versions (than current version %s that changed on %s): [%s]".formatted(
                    StringUtils.defaultIfBlank(prevTrackedObject.getVersion(), NO_VERSION_NUMBER_LABEL),
                    CommonConstants.DATE_FORMAT_FOR_TRACES.format(prevTrackedObject.getLastChangeDate()),
                    activeTransportsInfoWithOlderObjectVersions.stream()
                            .map(item -> "%s (object version: %s, changed on %s)".formatted(item.getTechnicalTransportId(),
                                    StringUtils.defaultIfBlank(item.getTrackedObjectVersion(), NO_VERSION_NUMBER_LABEL),
                                    CommonConstants.DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())))
                            .collect(Collectors.joining(", "))
            );

            // Caller suppression turns the conflict into a warning and a pass.
            if (suppressLockedVersionWorkflowValidationsWhenPossible) {
                String warningMessage = "[suppressed] %s".formatted(rootCause);
                objectTransportContext.appendToWarningMessage(warningMessage);
                return new DesignVersionValidationResult(false, true);
            } else {
                String errorMessage = "%s. You can suppress that error during one more import attempt but then import will not be possible for found active transports above.".formatted(rootCause);
                // Append to the context before copying its accumulated error text onto the item,
                // then persist the item so the text is stored.
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.ACTIVE_TRANSPORT_WITH_OLDER_DESIGN_STATE_EXISTS);
                objectTransportContext.appendToErrorMessage(errorMessage);
                prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
                transportDao.updateTransportItem(prevTransportItem);
                return new DesignVersionValidationResult(false, false);
            }
        }

        return new DesignVersionValidationResult(true, false);
    }

    /**
     * Takes no suppress flag: whenever a newer version has already been imported, the item fails.
     */
    DesignVersionValidationResult validateIfTransportWithNewerDesignObjectVersionImportedExists(
            ObjectTransportContext objectTransportContext,
            Transport transport,
            TransportItem prevTransportItem,
            TrackedObject prevTrackedObject
    ) {
        // Same scope as the older-version check: locked-version workflow and CPI runtime artifact
        // types only.
        if (
                transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION
                        && TrackedObjectType.getCpiRuntimeArtifactTypes().contains(prevTrackedObject.getObjectType())
        ) {
            List<TransportsThatHaveNewerObjectVersionImportedResult> transportsInfoThatHaveNewerObjectVersionImported =
                    transportDao.getTransportsThatHaveNewerObjectVersionImported(
                            transport.getLandscapeId(),
                            transport.getGroupId(),
                            prevTrackedObject.getGroupId(),
                            prevTrackedObject.getLastChangeDate()
                    );

            // Nothing newer imported: ran and passed.
            if (transportsInfoThatHaveNewerObjectVersionImported.isEmpty()) {
                return new DesignVersionValidationResult(false, true);
            }

            // The first ticket's id goes into the message, so the transport is expected to have at
            // least one ticket; an empty list would throw.
            String errorMessage = "Transport(s) were found with newer design object version imported (than current version %s that changed on %s): [%s].%nCancel the current ticket %s and continue with more actual tickets or create the new one if needs.".formatted(
                    StringUtils.defaultIfBlank(prevTrackedObject.getVersion(), NO_VERSION_NUMBER_LABEL),
                    CommonConstants.DATE_FORMAT_FOR_TRACES.format(prevTrackedObject.getLastChangeDate()),
                    transportsInfoThatHaveNewerObjectVersionImported.stream()
                            .map(item -> "%s (object version: %s, changed on %s)".formatted(
                                            item.getTechnicalTransportId(),
                                            StringUtils.defaultIfBlank(item.getTrackedObjectVersion(), NO_VERSION_NUMBER_LABEL),
                                            CommonConstants.DATE_FORMAT_FOR_TRACES.format(item.getTrackedObjectLastChangeDate())
                                    )
                            )
                            .collect(Collectors.joining(", ")),
                    transport.getTickets().get(0).getTechnicalTicketId()
            );

            // Failure sequence: status, cause, appended error text, copy to the item, persist.
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.TRANSPORT_WITH_NEWER_DESIGN_STATE_IMPORTED_EXISTS);
            objectTransportContext.appendToErrorMessage(errorMessage);
            prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(prevTransportItem);
            return new DesignVersionValidationResult(false, false);
        }

        return new DesignVersionValidationResult(true, false);
    }

    /**
     * Under the latest-version workflow, for every type outside the versioned TPM set, requires
     * the previous object to still be the newest version, meaning it has no next version id.
     * targetTransportItem is only read to build the message.
     */
    DesignVersionValidationResult validateIfDesignVersionLatest(
            ObjectTransportContext objectTransportContext,
            Transport transport,
            TransportItem prevTransportItem,
            TransportItem targetTransportItem,
            TrackedObject prevTrackedObject
    ) {
        if (
                transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LATEST_VERSION
                        && !TrackedObjectType.getVersionedTpmObjectTypes().contains(prevTrackedObject.getObjectType())
        ) {

            // No next version means the version linked in the ticket is still current, so the
            // check passes.
            if (prevTrackedObject.getNextVersionId() == null) {
                return new DesignVersionValidationResult(false, true);
            }

            // The status is set before the message is built; this failure adds no cause to the
            // context, only the status and the error text.
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);

            String errorMessage;

            // Cloud TPM types get a short message naming the object and its source system, with a
            // pointer to the locked-version workflow.
            if (TrackedObjectType.getCloudTpmObjectTypes().contains(prevTrackedObject.getObjectType())) {
                errorMessage = String.format("Object %s has been changed on source system %s (%s). This landscape is configured with the 'Latest version' workflow. If you want to transport exactly the version linked in the ticket, consider 'Locked version' transports workflow.  Go to Composite Landscape page and check details about the 'Locked version' transports workflow.",
                        prevTrackedObject.getDisplayedName(),
                        prevTransportItem.getLandscapeItem().getSystemDescription(),
                        prevTransportItem.getLandscapeItem().getAgentSystemId());
            } else {
                // Other types get a message naming the transition from the source system to the
                // target system, so the source system appears twice. The locked-version hint is
                // added only when the landscape has a non-null composite landscape id; otherwise
                // the trailing %s becomes empty.
                errorMessage = String.format("Object has been changed on source system %s (%s) for current transition %s (%s) -> %s (%s). Transport is skipped for security reasons, otherwise, it leads to undesirable behavior when, for example, some persisted state is transported from QA to PROD, but it doesn't exist anymore on QA. Use additional virtual landscape items to persist intermediate state on CPI system as intermediate step to avoid such problem.%s",
                        prevTransportItem.getLandscapeItem().getSystemDescription(),
                        prevTransportItem.getLandscapeItem().getAgentSystemId(),
                        prevTransportItem.getLandscapeItem().getSystemDescription(),
                        prevTransportItem.getLandscapeItem().getAgentSystemId(),
                        targetTransportItem.getLandscapeItem().getSystemDescription(),
                        targetTransportItem.getLandscapeItem().getAgentSystemId(),
                        transport.getLandscape().getCompositeLandscapeId() != null
                                ? " If you want to transport exactly the version linked in the ticket, consider 'Locked version' transports workflow.  Go to Composite Landscape page and check details about the 'Locked version' transports workflow"
                                : ""
                );
            }

            // Copy the accumulated error text onto the item and persist it, as in the other
            // failure paths.
            objectTransportContext.appendToErrorMessage(errorMessage);
            prevTransportItem.setErrorMessage(objectTransportContext.getErrorMessage());
            transportDao.updateTransportItem(prevTransportItem);
            return new DesignVersionValidationResult(false, false);
        }

        // Other workflows, and versioned TPM types, skip this check.
        return new DesignVersionValidationResult(true, false);
    }

}
