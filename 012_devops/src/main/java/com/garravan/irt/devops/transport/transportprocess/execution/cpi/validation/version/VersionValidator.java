/*
 * Decides whether an object's version is compliant for transport by running the injected version
 * validators in a fixed sequence: one method for the previous-to-target path and one for the B2B
 * path. In both methods a result that reports validationSkipped never blocks, and the first result
 * that was not skipped and not valid makes the method return false. The standard path runs the
 * newer-imported design check alone first, then computes the runtime, active-older design and
 * target results together before testing any of them, and ends with the latest-design check. The
 * B2B path checks step by step, and it also writes a tracked object id into the shared
 * ObjectTransportContext, which the later validators in that call receive.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;

import java.util.Comparator;
import java.util.List;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Facade class.
 * Combinator for any version-related validators.
 */

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor
@Slf4j
public class VersionValidator {

    RuntimeVersionValidator runtimeVersionValidator;
    DesignVersionValidator designVersionValidator;
    TargetVersionValidator targetVersionValidator;
    B2BObjectValidator b2bObjectValidator;

    /**
     * Executes the validations of object against version conflict.
     *
     * @return true - version is compliant, false - otherwise
     */
    public boolean checkIfVersionIsCompliant(
        ObjectTransportContext objectTransportContext,
        Transport transport,
        TransportItem prevTransportItem,
        TransportItem targetTransportItem,
        TrackedObject prevTrackedObject,
        TrackedObject targetTrackedObject,
        Integer targetVersionComparisonResult,
        boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {

        // inactive transport can conflict
        DesignVersionValidationResult newerDesignObjectVersionImportedValidationResult =
            designVersionValidator.validateIfTransportWithNewerDesignObjectVersionImportedExists(
                objectTransportContext, transport, prevTransportItem, prevTrackedObject
            );

        // A failure needs both conditions: a skipped result passes whatever valid() reports, so
        // only a check that actually ran and failed rejects here.
        if (!newerDesignObjectVersionImportedValidationResult.validationSkipped()
            && !newerDesignObjectVersionImportedValidationResult.valid()
        ) {
            return false;
        }

        // runtime, active design objects, and target objects can't conflict when locked version workflow ensured
        RuntimeVersionValidationResult runtimeVersionValidationResult =
            runtimeVersionValidator.validateRuntimeVersionOnPreviousSystem(
                objectTransportContext,
                transport,
                prevTransportItem,
                prevTrackedObject,
                suppressLockedVersionWorkflowValidationsWhenPossible
            );

        // All three of these results are computed before any of them is inspected, so every call
        // that passes the first check invokes each of the three validators, even if an earlier one
        // of them has already failed.
        DesignVersionValidationResult activeWithOlderDesignObjectVersionValidationResult =
            designVersionValidator.validateIfActiveTransportWithOlderDesignObjectVersionExists(
                objectTransportContext,
                transport,
                prevTransportItem,
                prevTrackedObject,
                suppressLockedVersionWorkflowValidationsWhenPossible
            );

        // transport.getLandscape() is dereferenced here, so transport must be non-null on this
        // path; targetVersionComparisonResult is forwarded unchanged.
        TargetVersionValidationResult targetVersionValidationResult =
            targetVersionValidator.compareAndValidateTargetVersion(
                objectTransportContext,
                prevTransportItem,
                targetTransportItem,
                prevTrackedObject,
                targetTrackedObject,
                targetVersionComparisonResult,
                transport.getLandscape(),
                suppressLockedVersionWorkflowValidationsWhenPossible
            );

        // Any one of the three failing is enough to reject. The order of the operands only decides
        // which flag is read first, because all three validators have already run.
        if (runtimeVersionValidationResult.notSkippedAndNotValid() ||
            activeWithOlderDesignObjectVersionValidationResult.notSkippedAndNotValid() ||
            targetVersionValidationResult.notSkippedAndNotValid()
        ) {
            return false;
        }

        // previous transport item can conflict
        DesignVersionValidationResult latestDesignVersionValidationResult =
            designVersionValidator.validateIfDesignVersionLatest(
                objectTransportContext, transport, prevTransportItem, targetTransportItem, prevTrackedObject
            );

        // This last check decides the outcome: the method returns true only when it was skipped or
        // passed and every earlier check was skipped or passed.
        return latestDesignVersionValidationResult.validationSkipped() ||
            latestDesignVersionValidationResult.valid();
    }

    /**
     * Executes the validations of object against version conflict for b2b scenario.
     *
     * @return true - version is compliant, false - otherwise
     */
    public boolean checkIfVersionIsCompliantB2B(
        ObjectTransportContext objectTransportContext,
        Transport transport,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        TrackedObject sourceTrackedObject,
        TrackedObject targetTrackedObject,
        boolean suppressLockedVersionWorkflowValidationsWhenPossible
    ) {
        // Unlike the standard path, the B2B newer-imported check also receives the suppress flag.
        B2BObjectValidationResult newerDesignObjectVersionImportedValidationResult =
            b2bObjectValidator.validateIfTransportWithNewerDesignObjectVersionImportedExistsB2B(
                objectTransportContext, transport, sourceTransportItem, sourceTrackedObject, suppressLockedVersionWorkflowValidationsWhenPossible
            );

        if (newerDesignObjectVersionImportedValidationResult.notSkippedAndNotValid()) {
            return false;
        }

        // The list is sorted in place below, so the result's list must be mutable. A null or empty
        // list leaves the context's replacement id untouched.
        List<TransportsThatHaveNewerObjectVersionImportedResult> transportsInfoThatHaveNewerObjectVersionImported =
            newerDesignObjectVersionImportedValidationResult.getTransportsInfoThatHaveNewerObjectVersionImported();

        // the most recently changed tracked object is used for replacement
        if (CollectionUtils.isNotEmpty(transportsInfoThatHaveNewerObjectVersionImported)) {
            // The reversed comparator puts the latest change date first. For dates d1 < d2 < d3
            // the order becomes d3, d2, d1, so get(0) selects the tracked object changed at d3.
            transportsInfoThatHaveNewerObjectVersionImported.sort(
                Comparator.comparing(TransportsThatHaveNewerObjectVersionImportedResult::getTrackedObjectLastChangeDate).reversed()
            );

            // The id is stored before the remaining B2B validators run, and they receive this same
            // context object, so they can see the chosen replacement.
            objectTransportContext.setB2bAuxiliaryTrackedObjectIdUsedForReplacement(
                transportsInfoThatHaveNewerObjectVersionImported.get(0).getTrackedObjectId()
            );
        }

        B2BObjectValidationResult activeWithOlderDesignObjectVersionValidationResult =
            b2bObjectValidator.validateIfActiveTransportWithOlderDesignObjectVersionExistsB2B(
                objectTransportContext, transport, sourceTransportItem, sourceTrackedObject, suppressLockedVersionWorkflowValidationsWhenPossible
            );

        // Each B2B check returns as soon as it fails, so a failure here stops the
        // target-modification and latest-design validators from being called.
        if (activeWithOlderDesignObjectVersionValidationResult.notSkippedAndNotValid()) {
            return false;
        }

        TargetVersionValidationResult targetVersionValidationResult =
            b2bObjectValidator.validateIfTargetObjectWasNotModifiedOutsideGarravanTool(
                objectTransportContext,
                transport,
                sourceTransportItem,
                sourceTrackedObject,
                targetTrackedObject,
                suppressLockedVersionWorkflowValidationsWhenPossible
            );

        if (targetVersionValidationResult.notSkippedAndNotValid()) {
            return false;
        }

        // This is the same final latest-design check as the standard path, with the source item
        // and tracked object in place of the previous ones.
        DesignVersionValidationResult latestDesignVersionValidationResult =
            designVersionValidator.validateIfDesignVersionLatest(
                objectTransportContext, transport, sourceTransportItem, targetTransportItem, sourceTrackedObject
            );

        return latestDesignVersionValidationResult.validationSkipped() ||
            latestDesignVersionValidationResult.valid();
    }


}
