/*
 * Decides whether a batch of TPM objects may be transported, given payload archiving settings. It
 * resolves the archiving override from the transport and, on composite landscapes with a locked
 * version workflow, logs drift against the landscape's current settings. Only when archiving
 * control is on and at least one direction is not enforced does it load the latest non-deleted B2B
 * scenarios under the target agreements. It then checks that the transport would not turn an
 * archived flag from true to false. On any mismatch every TPM context is skipped with one combined
 * message, the process result is synced and false is returned.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.b2b.ArchivingOverride;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Validates B2B payload archiving flags before transporting.
 * 
 * Compares current landscape config, current target states, and objects snapshot to detect configuration drift.
 * 
 */
@Slf4j
@Service
public class B2BArchivingMismatchValidator {

    /**
     * Used to fetch the B2B scenario children of the target agreements.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    public B2BArchivingMismatchValidator(TrackedObjectSearchService trackedObjectSearchService) {
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    /**
     * Returns true when the transport may go ahead, and false only after every entry in tpmObjects
     * has been marked skipped; targetAgreementIds must not be null, since isEmpty is called on it.
     */
    public boolean validateArchivingSettings(
            TransportProcess transportProcess,
            Transport transport,
            List<String> targetAgreementIds,
            List<ObjectTransportContext> tpmObjects
    ) {
        // Resolved from the transport itself; the drift checks below compare it with the
        // landscape's current data, and the warnings state that the transport keeps these
        // settings.
        ArchivingOverride archivingOverride = ArchivingOverride.resolve(transport);

        // Log drift warnings for composite landscapes with locked version workflow
        if (transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            // The current landscape settings are read only for warnings and never change the
            // result.
            Landscape.AdditionalData currentLandscapeData = transport.getLandscape().getDeserializedAdditionalData();
            logArchivingDriftWarnings(transportProcess, archivingOverride, currentLandscapeData);
        }

        // Skip validation if not needed
        if (!archivingOverride.enableArchivingControl()
                || (archivingOverride.enforceSenderPayloadArchiving() && archivingOverride.enforceReceiverPayloadArchiving())) {
            return true;
        }

        // No target agreements means no scenarios to compare, and the query is not run with an
        // empty id list.
        if (targetAgreementIds.isEmpty()) {
            return true;
        }

        // Only CLOUD_B2B_SCENARIO children are requested, keeping the latest object in each group.
        List<TrackedObject> targetB2bScenarios = trackedObjectSearchService.getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(
                targetAgreementIds,
                Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO),
                false
        );

        List<String> errors = new ArrayList<>();
        // Each scenario can add up to two errors, one per direction; for example, sender not
        // enforced but archived in the target adds the sender error, and the receiver is checked
        // on its own.
        for (TrackedObject targetB2bScenario : targetB2bScenarios) {
            TrackedObject.AdditionalData additionalData = targetB2bScenario.getDeserializedAdditionalData();
            if (!archivingOverride.enforceSenderPayloadArchiving() && additionalData.isSenderPayloadArchived()) {
                errors.add(
                        "B2B scenario '%s': transport will set Sender Payload Archiving to FALSE, but it is currently TRUE in target. Align the setting before transporting."
                                .formatted(targetB2bScenario.getDisplayedName())
                );
            }
            if (!archivingOverride.enforceReceiverPayloadArchiving() && additionalData.isReceiverPayloadArchived()) {
                errors.add(
                        "B2B scenario '%s': transport will set Receiver Payload Archiving to FALSE, but it is currently TRUE in target. Align the setting before transporting."
                                .formatted(targetB2bScenario.getDisplayedName())
                );
            }
        }

        // All errors are joined into one message, each on its own line prefixed with "- ".
        if (!errors.isEmpty()) {
            String errorMessage = "Archiving mismatch validation failed (non-suppressible):\n- " + String.join("\n- ", errors);
            transportProcess.logProgress(errorMessage);

            // Every TPM object is skipped, not only those under a mismatched scenario, so the
            // whole batch fails together.
            for (ObjectTransportContext objectTransportContext : tpmObjects) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                objectTransportContext.setErrorMessage(errorMessage);
            }

            // Called after the contexts are updated, so the sync sees their skipped statuses.
            transportProcess.syncResult();

            return false;
        }

        return true;
    }

    /**
     * The three checks are exclusive branches, so at most one warning is logged per call; when
     * control is off in both the override and the landscape, nothing is logged.
     */
    private void logArchivingDriftWarnings(
            TransportProcess transportProcess,
            ArchivingOverride archivingOverride,
            Landscape.AdditionalData currentLandscapeData
    ) {
        // Detect drift: landscape archiving control disabled since transport creation
        if (archivingOverride.enableArchivingControl() && !currentLandscapeData.isEnableArchivingControl()) {
            transportProcess.logProgress(
                    "Warning: Landscape archiving control has been disabled since transport was created. "
                            + "Transport will still apply the original settings: enforceSender=%s, enforceReceiver=%s"
                            .formatted(
                                    archivingOverride.enforceSenderPayloadArchiving(),
                                    archivingOverride.enforceReceiverPayloadArchiving()
                            )
            );
        }
        // Detect drift: enforcement settings changed since transport creation
        else if (archivingOverride.enableArchivingControl()
                && (currentLandscapeData.isEnforceSenderPayloadArchiving() != archivingOverride.enforceSenderPayloadArchiving()
                || currentLandscapeData.isEnforceReceiverPayloadArchiving() != archivingOverride.enforceReceiverPayloadArchiving())) {
            transportProcess.logProgress(
                    "Warning: Landscape archiving settings have changed since transport was created. "
                            + "Transport will use the original settings: enforceSender=%s, enforceReceiver=%s"
                            .formatted(
                                    archivingOverride.enforceSenderPayloadArchiving(),
                                    archivingOverride.enforceReceiverPayloadArchiving()
                            )
            );
        }
        // Detect drift: landscape archiving control enabled since transport creation
        else if (!archivingOverride.enableArchivingControl() && currentLandscapeData.isEnableArchivingControl()) {
            transportProcess.logProgress(
                    "Warning: Landscape archiving control has been enabled since transport was created. "
                            + "Transport will not enforce archiving settings for this run."
            );
        }
    }
}
