/*
 * Decides whether a design object may move forward in a locked-version transport by checking what
 * is actually deployed on the system before the target. The public method finds the previous
 * landscape and loads the latest tracked object there. On the first landscape it loads the latest
 * object in the dev object's own group instead. It then runs a fixed chain of checks on that
 * object's runtime data: found, deployed, same version, revision dates, started. The first failing
 * check builds a root-cause text and passes it to a shared helper, which either records a
 * suppressed warning or marks the context as skipped and persists the error on the transport item;
 * a suppressed failure returns the same flags as a pass.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.version;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.CommonConstants;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.domain.CauseOfSkipped;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
class RuntimeVersionValidator {

    /**
     * Reads tracked objects in three ways: the previous system's latest object by mapped name and
     * agent, a group's latest object, or the dev object's next version by id.
     */
    private final TrackedObjectDao trackedObjectDao;
    /**
     * Used only to persist the dev transport item after a failed, unsuppressed check sets its
     * error message.
     */
    private final TransportDao transportDao;

    /**
     * Main magic is happening here.
     * In any case if previous runtime object is not deployed or not started you can't transport current object version.
     * But if something is started and deployed, that doesn't mean that exactly deployed version is your current object version.
     * So the following checks are performed:
     * 1. Source runtime version is the same as the dev object version
     * 2. Revision of design object is newer than deployed revision but versions are equal. It might be caused by update of object with the same version.
     * 3. Revision of design object is older than deployed revision but versions are equal. It might be caused by deployment of the newer Draft state after the version or design object was updated and deployed with the same version again.
     * If it's violated, it's possible to suppress error/warning during 1 transport of the particular item.
     */
    RuntimeVersionValidationResult validateRuntimeVersionOnPreviousSystem(ObjectTransportContext objectTransportContext,
                                                                          Transport transport,
                                                                          TransportItem devTransportItem,
                                                                          TrackedObject devTrackedObject,
                                                                          boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        // The checks run only when the transport's landscape uses the LOCKED_VERSION workflow and
        // the dev object is a CPI runtime artifact type; any other combination goes to the else
        // branch and returns (true, false, false) with no side effects.
        if (transport.getLandscape().getTransportWorkflow() == TransportWorkflow.LOCKED_VERSION &&
            TrackedObjectType.getCpiRuntimeArtifactTypes().contains(devTrackedObject.getObjectType())
        ) {
            // A null result means the current landscape has no predecessors, so the "previous
            // system" is the source system the dev object lives on; the later revision-date checks
            // run only in that case.
            Landscape previousLandscape = findPreviousLandscape(transport.getLandscape());

            // May query the database; returns null when nothing matching exists on the previous
            // system.
            TrackedObject latestVersionOfPrevObject = findLatestVersionOfPrevObjectFromDevObject(previousLandscape, devTrackedObject);

            // Checked first because every later step reads runtime data from this object.
            if (latestVersionOfPrevObject == null) {
                return prepareRuntimeVersionValidationResultWhenPrevObjectNotFound(
                    objectTransportContext,
                    devTransportItem,
                    previousLandscape,
                    suppressLockedVersionWorkflowValidationsWhenPossible
                );
            }

            // A null runtime artifact version is treated as "not deployed", so this test must come
            // before the version comparison.
            String runtimeArtifactVersion = latestVersionOfPrevObject.getDeserializedAdditionalData().getRuntimeArtifactVersion();

            if (runtimeArtifactVersion == null) {
                return prepareRuntimeVersionValidationResultWhenPrevObjectIsNotDeployed(
                    objectTransportContext,
                    devTransportItem,
                    latestVersionOfPrevObject,
                    previousLandscape,
                    suppressLockedVersionWorkflowValidationsWhenPossible
                );
            }

            // Read here but tested only at the very end; meanwhile it is passed into the messages
            // of the mismatch checks.
            String runtimeArtifactStatus = latestVersionOfPrevObject.getDeserializedAdditionalData().getRuntimeStatus();
            // StringUtils.equals is null-safe, so a dev object with a null version counts as
            // unequal. For example, deployed "1.0.3" against design "1.0.4" fails here whatever
            // the runtime status is.
            if (!StringUtils.equals(runtimeArtifactVersion, devTrackedObject.getVersion())) {
                return prepareRuntimeVersionValidationResultWhenVersionsAreNotEqual(
                    objectTransportContext,
                    devTransportItem,
                    devTrackedObject,
                    previousLandscape,
                    runtimeArtifactVersion,
                    runtimeArtifactStatus,
                    suppressLockedVersionWorkflowValidationsWhenPossible
                );
            }

            /* 2. The case when version was not changed, but a later revision of the object was deployed.
             * Checked only if object is in its source environment.
             */
            if (previousLandscape == null && devTrackedObject.getNextVersionId() != null) {
                // Reached only on the source system when the dev object already has a newer
                // revision; that revision's last change date is compared with the deployment date
                // of the group's latest object.
                TrackedObject nextVersionOfDevObject;
                // On the source system the group's latest object is often exactly the dev object's
                // next version, so the ids are compared to reuse it instead of loading it by id
                // and organization.
                if (latestVersionOfPrevObject.getId().equals(devTrackedObject.getNextVersionId())) {
                    // avoid additional DB calls if possible
                    nextVersionOfDevObject = latestVersionOfPrevObject;
                } else {
                    nextVersionOfDevObject = trackedObjectDao.getByIdAndOrganizationId(devTrackedObject.getNextVersionId(), devTrackedObject.getOrganizationId());
                }

                // Example: next revision last changed at 10:00 and the latest object deployed at
                // 11:00 makes before() true, meaning something newer than the dev revision is
                // running, so this check fails. Equal timestamps do not count as before.
                boolean deployedVersionIsHigherThanCurrent = nextVersionOfDevObject.getLastChangeDate().before(
                    latestVersionOfPrevObject.getDeserializedAdditionalData().getDeployedOn()
                );

                if (deployedVersionIsHigherThanCurrent) {
                    return prepareRuntimeVersionValidationResultWhenVersionsAreEqualButLaterRevisionIsDeployed(
                        objectTransportContext,
                        devTransportItem,
                        nextVersionOfDevObject,
                        latestVersionOfPrevObject,
                        runtimeArtifactVersion,
                        runtimeArtifactStatus,
                        suppressLockedVersionWorkflowValidationsWhenPossible
                    );
                }
            }

            /* 3. The case when object was updated after deployment with the same version.
             */
            if (previousLandscape == null) {
                // Also source-system only. Example: deployed at 09:00 and dev object last changed
                // at 10:00 makes after() true, so the running artifact predates the design state
                // being transported even though the version strings match.
                boolean deployedVersionIsLowerThanCurrent = devTrackedObject.getLastChangeDate().after(
                    latestVersionOfPrevObject.getDeserializedAdditionalData().getDeployedOn()
                );

                if (deployedVersionIsLowerThanCurrent) {
                    return prepareRuntimeVersionValidationResultWhenVersionsAreEqualButOlderRevisionIsDeployed(
                        objectTransportContext,
                        devTransportItem,
                        devTrackedObject,
                        latestVersionOfPrevObject,
                        runtimeArtifactVersion,
                        runtimeArtifactStatus,
                        suppressLockedVersionWorkflowValidationsWhenPossible
                    );
                }
            }

            // Status is checked last, so a version or revision mismatch is reported ahead of a
            // non-started state. Any status other than exactly "STARTED", including null, fails.
            if (!"STARTED".equals(runtimeArtifactStatus)) {
                return prepareRuntimeVersionValidationResultWhenPrevObjectIsNotStarted(
                    objectTransportContext,
                    devTransportItem,
                    latestVersionOfPrevObject,
                    previousLandscape,
                    suppressLockedVersionWorkflowValidationsWhenPossible
                );
            }

            // All checks passed; a suppressed failure returns this same flag pattern.
            return new RuntimeVersionValidationResult(false, false, true);
        } else {
            return new RuntimeVersionValidationResult(true, false, false);
        }
    }

    /**
     * Names the system where the lookup failed: the dev item's own landscape item definition when
     * there is no previous landscape, otherwise the previous landscape's first target item.
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResultWhenPrevObjectNotFound(ObjectTransportContext objectTransportContext,
                                                                                                       TransportItem devTransportItem,
                                                                                                       Landscape previousLandscape,
                                                                                                       boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        String rootCause = "Object wasn't found on previous system %s in composite landscape. Be sure that the version in transport is tested well.".formatted(
            previousLandscape == null ? devTransportItem.getLandscapeItem().getLandscapeItemDefinition() : previousLandscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition()
        );
        return prepareRuntimeVersionValidationResult(
            objectTransportContext,
            devTransportItem,
            suppressLockedVersionWorkflowValidationsWhenPossible,
            rootCause
        );
    }

    /**
     * Two message forms: the object itself on the source system, or the related object, by its
     * name, on the previous landscape's first target system.
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResultWhenPrevObjectIsNotDeployed(ObjectTransportContext objectTransportContext,
                                                                                                            TransportItem devTransportItem,
                                                                                                            TrackedObject latestVersionOfPrevObject,
                                                                                                            Landscape previousLandscape,
                                                                                                            boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        String rootCause;
        if (previousLandscape == null) {
            rootCause = "Object is not deployed on system %s from composite landscape. Be sure that the version in transport is tested well".formatted(
                devTransportItem.getLandscapeItem().getLandscapeItemDefinition()
            );
        } else {
            rootCause = "Related object %s is not deployed on system %s from composite landscape. Be sure that the version in transport is tested well".formatted(
                latestVersionOfPrevObject.getName(),
                previousLandscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition()
            );
        }

        return prepareRuntimeVersionValidationResult(
            objectTransportContext,
            devTransportItem,
            suppressLockedVersionWorkflowValidationsWhenPossible,
            rootCause
        );
    }

    /**
     * The message reports the runtime status read from the previous object's additional data, so a
     * null status is rendered as "null" by formatted().
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResultWhenPrevObjectIsNotStarted(ObjectTransportContext objectTransportContext,
                                                                                                          TransportItem devTransportItem,
                                                                                                          TrackedObject latestVersionOfPrevObject,
                                                                                                          Landscape previousLandscape,
                                                                                                          boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        String rootCause;
        if (previousLandscape == null) {
            rootCause = "Object is not started on system %s. Runtime status: %s. Be sure that the version in transport is tested well".formatted(
                devTransportItem.getLandscapeItem().getLandscapeItemDefinition(),
                latestVersionOfPrevObject.getDeserializedAdditionalData().getRuntimeStatus()
            );
        } else {
            rootCause = "Related object %s is not started on system %s. Runtime status: %s. Be sure that the version in transport is tested well".formatted(
                latestVersionOfPrevObject.getName(),
                previousLandscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition(),
                latestVersionOfPrevObject.getDeserializedAdditionalData().getRuntimeStatus()
            );
        }

        return prepareRuntimeVersionValidationResult(
            objectTransportContext,
            devTransportItem,
            suppressLockedVersionWorkflowValidationsWhenPossible,
            rootCause
        );
    }

    /**
     * The message names both versions and the runtime status. The "source system" wording is used
     * when there is no previous landscape.
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResultWhenVersionsAreNotEqual(ObjectTransportContext objectTransportContext,
                                                                                                        TransportItem devTransportItem,
                                                                                                        TrackedObject devTrackedObject,
                                                                                                        Landscape previousLandscape,
                                                                                                        String runtimeArtifactVersion,
                                                                                                        String runtimeArtifactStatus,
                                                                                                        boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        String rootCause;
        if (previousLandscape == null) {
            rootCause = "Design version to import %s but deployed version on source system is %s (status: %s)".formatted(
                devTrackedObject.getVersion(),
                runtimeArtifactVersion,
                runtimeArtifactStatus
            );
        } else {
            rootCause = "Design version to import %s but deployed version on previous system %s is %s (status: %s)".formatted(
                devTrackedObject.getVersion(),
                previousLandscape.getFirstTargetLandscapeItem().getLandscapeItemDefinition(),
                runtimeArtifactVersion,
                runtimeArtifactStatus
            );
        }

        return prepareRuntimeVersionValidationResult(
            objectTransportContext,
            devTransportItem,
            suppressLockedVersionWorkflowValidationsWhenPossible,
            rootCause
        );
    }

    /**
     * The same runtime version fills both version placeholders. Dates go through the shared trace
     * date format: first the deployment date of the group's latest object, then the next
     * revision's change date.
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResultWhenVersionsAreEqualButLaterRevisionIsDeployed(ObjectTransportContext objectTransportContext,
                                                                                                                               TransportItem devTransportItem,
                                                                                                                               TrackedObject nextVersionOfDevObject,
                                                                                                                               TrackedObject latestVersionOfPrevObject,
                                                                                                                               String runtimeArtifactVersion,
                                                                                                                               String runtimeArtifactStatus,
                                                                                                                               boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        String rootCause = ("Revision of design object is older than deployed revision but versions are equal. " +
            "It might be caused by deployment of the newer Draft state after the version %s or design object was updated and deployed with the same version %s again. " +
            "Details: runtime status: %s, runtime object deployment date: %s, next revision last change date: %s (older than runtime object deployment date)").formatted(
            runtimeArtifactVersion,
            runtimeArtifactVersion,
            runtimeArtifactStatus,
            CommonConstants.DATE_FORMAT_FOR_TRACES.format(latestVersionOfPrevObject.getDeserializedAdditionalData().getDeployedOn()),
            CommonConstants.DATE_FORMAT_FOR_TRACES.format(nextVersionOfDevObject.getLastChangeDate())
        );

        return prepareRuntimeVersionValidationResult(
            objectTransportContext,
            devTransportItem,
            suppressLockedVersionWorkflowValidationsWhenPossible,
            rootCause
        );
    }

    /**
     * Mirror of the later-revision case, but it reports the dev object's own last change date,
     * which is newer than the deployment date.
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResultWhenVersionsAreEqualButOlderRevisionIsDeployed(ObjectTransportContext objectTransportContext,
                                                                                                                               TransportItem devTransportItem,
                                                                                                                               TrackedObject devTrackedObject,
                                                                                                                               TrackedObject latestVersionOfPrevObject,
                                                                                                                               String runtimeArtifactVersion,
                                                                                                                               String runtimeArtifactStatus,
                                                                                                                               boolean suppressLockedVersionWorkflowValidationsWhenPossible) {
        String rootCause = ("Revision of design object is newer than deployed revision but versions are equal. " +
            "It might be caused by update of object with the same version %s. " +
            "Details: runtime status: %s, runtime object deployment date: %s, current revision last change date: %s (newer than runtime object deployment date)").formatted(
            runtimeArtifactVersion,
            runtimeArtifactStatus,
            CommonConstants.DATE_FORMAT_FOR_TRACES.format(latestVersionOfPrevObject.getDeserializedAdditionalData().getDeployedOn()),
            CommonConstants.DATE_FORMAT_FOR_TRACES.format(devTrackedObject.getLastChangeDate())
        );

        return prepareRuntimeVersionValidationResult(
            objectTransportContext,
            devTransportItem,
            suppressLockedVersionWorkflowValidationsWhenPossible,
            rootCause
        );
    }

    /**
     * Shared ending for every failed check. With suppression on, only a "[suppressed]"-prefixed
     * warning is appended to the context and the pass result is returned, so the transport
     * continues and the transport item is not touched.
     */
    private RuntimeVersionValidationResult prepareRuntimeVersionValidationResult(ObjectTransportContext objectTransportContext,
                                                                                 TransportItem devTransportItem,
                                                                                 boolean suppressLockedVersionWorkflowValidationsWhenPossible,
                                                                                 String errorRootCause) {
        if (suppressLockedVersionWorkflowValidationsWhenPossible) {
            String warningMessage = "[suppressed] %s".formatted(errorRootCause);
            objectTransportContext.appendToWarningMessage(warningMessage);

            return new RuntimeVersionValidationResult(
                false,
                false,
                true
            );
        }

        // Without suppression, the context is marked SKIPPED with NOT_ACTUAL_SOURCE_RUNTIME_STATE
        // as its cause. The message is both appended to the context's error and set on the dev
        // transport item.
        String errorMessage = "%s. You can suppress that error during one more import attempt.".formatted(errorRootCause);
        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
        objectTransportContext.getCausesOfSkipped().add(CauseOfSkipped.NOT_ACTUAL_SOURCE_RUNTIME_STATE);
        objectTransportContext.appendToErrorMessage(errorMessage);
        devTransportItem.setErrorMessage(errorMessage);
        // Persists the dev transport item so the error message set just above is stored.
        transportDao.updateTransportItem(devTransportItem);

        // Failure flags. The last flag being false separates this from a pass or a suppressed
        // failure; the first flag being false separates it from the not-applicable case.
        return new RuntimeVersionValidationResult(
            false,
            false,
            false
        );
    }

    /**
     * The last entry of the predecessors list is taken as the previous landscape: [A, B] gives B,
     * and an empty list gives null, which marks the first landscape.
     */
    private Landscape findPreviousLandscape(Landscape currentLandscape) {
        boolean isFirstLandscape = currentLandscape.getPredecessors().isEmpty();
        return isFirstLandscape
            ? null
            : currentLandscape.getPredecessors().get(currentLandscape.getPredecessors().size() - 1);
    }

    /**
     * Without a previous landscape, the answer comes from the dev object's own version group.
     */
    private TrackedObject findLatestVersionOfPrevObjectFromDevObject(Landscape previousLandscape, TrackedObject devTrackedObject) {
        if (previousLandscape == null) {
            return findLatestTrackedObjectInGroup(devTrackedObject);
        }

        TrackedObject latestVersionOfObjectFromPreviousLandscape = null;

        // Object names can differ between landscapes, so the previous landscape's name mapping
        // rules turn the dev object's name, version and type into the technical name to search
        // for.
        String targetName =
            previousLandscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules().getTargetTechnicalName(
                devTrackedObject.getName(),
                devTrackedObject.getVersion(),
                devTrackedObject.getObjectType()
            );

        // The search is scoped to the organization, the agent of the previous landscape's first
        // target item, the same object type, the mapped name and last objects only. Only the first
        // hit is used, and an empty result gives null.
        latestVersionOfObjectFromPreviousLandscape = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria
                .builder(previousLandscape.getOrganizationId())
                .agentId(previousLandscape.getFirstTargetLandscapeItem().getAgentId())
                .objectTypes(Collections.singletonList(devTrackedObject.getObjectType()))
                .objectNames(Collections.singletonList(targetName))
                .isLastObjects(true)
                .build()
        ).stream().findFirst().orElse(null);

        // Logged as a warning rather than thrown; the caller turns null into a not-found
        // validation result.
        if (latestVersionOfObjectFromPreviousLandscape == null) {
            log.warn(
                "Couldn't find {} {} tracked object for the previous target system {} ({})",
                devTrackedObject.getObjectType().getTitle(),
                targetName,
                previousLandscape.getFirstTargetLandscapeItem().getSystemDescription(),
                previousLandscape.getFirstTargetLandscapeItem().getAgentSystemId()
            );
            return null;
        }

        return latestVersionOfObjectFromPreviousLandscape;
    }

    /**
     * An object with no next version id is already the newest in its group and is returned without
     * a query. Otherwise the group is searched for last objects and the first element is taken.
     */
    private TrackedObject findLatestTrackedObjectInGroup(TrackedObject trackedObject) {
        if (trackedObject.getNextVersionId() == null) {
            return trackedObject;
        } else {
            return trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(trackedObject.getOrganizationId())
                    .groupIds(List.of(trackedObject.getGroupId()))
                    .isLastObjects(true)
                    .build()
            ).get(0);
        }
    }

}
