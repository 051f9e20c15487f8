package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.agreement.api.dto.AgreementAction;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.execution.records.EditedB2BScenario;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static com.garravan.irt.common.util.ErrorMessageCollector.collectAndConsolidateErrorMessages;
import static com.garravan.irt.util.TpmUtils.extractTransactionIdFromSource;

/**
 * Runs one agreement action for every agreement in a request. Each agreement succeeds, fails or is
 * skipped on its own: per-item failures are recorded in the progress tracker rather than thrown.
 * Only the lookup and validation steps can abort the whole process.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgreementActionManagementService {

    /**
     * Update status of a B2B scenario that has pending changes. Only scenarios with this status
     * are sent to updateAgreement.
     */
    public static final String STATUS_EDITED = "EDITED";

    private final TrackedObjectSearchService trackedObjectSearchService;

    private final AgreementTaskService agreementTaskService;

    /**
     * Perform the agreement action (activate, deactivate, update, delete) based on the provided context.
     * <p>
     * This method determines which specific agreement action to perform based on the request in the context,
     * and delegates to the appropriate handler method.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement action process
     * @return true if at least one action was attempted, false if all items were skipped
     */
    public boolean performAgreementAction(@Body AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#performAgreementAction: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementAction agreementAction = agreementActionProcessContext.getRequest().getAgreementAction();
        // The switch is exhaustive, so a new AgreementAction needs a branch here. A null action
        // throws NullPointerException before any lookup.
        return switch (agreementAction) {
            case ACTIVATE -> validateAndActivateAgreement(agreementActionProcessContext);
            case DEACTIVATE -> validateAndDeactivateAgreement(agreementActionProcessContext);
            case UPDATE -> validateAndUpdateAgreement(agreementActionProcessContext);
            case DELETE -> validateAndDeleteAgreement(agreementActionProcessContext);
        };
    }

    /**
     * Validates and activates an agreement based on the provided context.
     * <p>
     * This method delegates to the common processAgreementAction method with parameters specific to agreement activation.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement action process
     * @return true if at least one action was attempted, false if all items were skipped
     */
    private boolean validateAndActivateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndActivateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        return processAgreementAction(
            agreementActionProcessContext,
            true, // isAgreementActivation
            this::handleAgreementActivation
        );
    }

    /**
     * Validates and deactivates an agreement based on the provided context.
     * <p>
     * This method delegates to the common processAgreementAction method with parameters specific to agreement deactivation.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement action process
     * @return true if at least one action was attempted, false if all items were skipped
     */
    private boolean validateAndDeactivateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndDeactivateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        return processAgreementAction(
            agreementActionProcessContext,
            false, // isAgreementActivation
            this::handleAgreementDeactivation
        );
    }

    /**
     * Validates and updates an agreement based on the provided context.
     * <p>
     * This method determines which B2B scenarios need to be updated and executes the update operation.
     * It validates the agreement tracked objects and the B2B scenario tracked objects before updating.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement update process
     * @return true if at least one update was attempted, false if no updates were needed
     */
    private boolean validateAndUpdateAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndUpdateAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();

        // The progress total is the number of requested ids, taken from the request's set.
        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();
        Map<String, List<String>> agreementIdToB2BScenarioTrackedObjectGroupIds = agreementActionProcessContextRequest.getAgreementIdToB2BScenarioTrackedObjectGroupIds();

        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(
            agentId,
            agreementIds,
            organizationId
        );
        // Throws only when nothing at all was found. A request where just some ids match still
        // passes.
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        // Initialize progress tracker
        AgreementActionProgressTracker progressTracker = AgreementActionProgressTracker.create(
            agreementActionProcessContext,
            agreementIds.size(),
            "update"
        );

        // Group ids from all agreements are merged so that the scenarios are fetched in one search
        // rather than one per agreement.
        List<String> b2bScenarioTrackedObjectGroupIds = agreementIdToB2BScenarioTrackedObjectGroupIds.values()
            .stream()
            .flatMap(Collection::stream)
            .toList();

        List<TrackedObject> b2bScenarioTrackedObjects = findB2bScenarioTrackedObjects(
            agentId,
            b2bScenarioTrackedObjectGroupIds,
            organizationId
        );

        Map<String, TrackedObject> b2bScenarioGroupIdToB2BScenarioTrackedObject = buildIdToObjectMap(
            b2bScenarioTrackedObjects,
            TrackedObject::getGroupId
        );

        // Keyed by name because an agreement tracked object's name is the agreement id, which is
        // also what the search matched on.
        Map<String, TrackedObject> agreementIdToAgreementTrackedObject = buildIdToObjectMap(
            agreementTrackedObjects,
            TrackedObject::getName
        );

        // Only agreements that appear as keys in the mapping are visited here, not every requested
        // id.
        for (Map.Entry<String, List<String>> entry : agreementIdToB2BScenarioTrackedObjectGroupIds.entrySet()) {
            String agreementId = entry.getKey();
            List<String> b2bScenarioGroupIds = entry.getValue();

            TrackedObject agreementTrackedObject = agreementIdToAgreementTrackedObject.get(agreementId);
            if (agreementTrackedObject == null) {
                progressTracker.logItemFailed(agreementId,
                    String.format("No tracked object found for agreement Id: '%s'.", agreementId));
                continue;
            }
            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "analyzing B2B scenario status");

            List<EditedB2BScenario> editedB2BScenarios = new ArrayList<>();
            List<String> alreadyUpdatedScenarioNames = new ArrayList<>();

            for (String b2bScenarioGroupId : b2bScenarioGroupIds) {
                TrackedObject b2bScenarioTrackedObject = b2bScenarioGroupIdToB2BScenarioTrackedObject.get(b2bScenarioGroupId);

                // A group id with no alive scenario is ignored. It counts neither as edited nor as
                // already updated.
                if (b2bScenarioTrackedObject == null) {
                    continue;
                }

                // Any status other than EDITED, including null, is treated as already updated.
                if (STATUS_EDITED.equals(b2bScenarioTrackedObject.getDeserializedAdditionalData().getUpdateStatus())) {
                    editedB2BScenarios.add(
                        new EditedB2BScenario(
                            extractTransactionIdFromSource(b2bScenarioTrackedObject.getName()),
                            b2bScenarioTrackedObject.getDisplayedName()
                        )
                    );
                } else {
                    alreadyUpdatedScenarioNames.add(b2bScenarioTrackedObject.getDisplayedName());
                }
            }

            // Log B2B scenarios that don't need update
            if (!alreadyUpdatedScenarioNames.isEmpty()) {
                progressTracker.logB2BScenariosAlreadyUpdated(
                    agreementTrackedObject.getDisplayedName(),
                    alreadyUpdatedScenarioNames
                );
            }

            // Skip if no B2B scenarios need updates
            if (editedB2BScenarios.isEmpty()) {
                progressTracker.logItemSkipped(
                    agreementTrackedObject.getDisplayedName(),
                    "No B2B scenarios require update"
                );
                continue;
            }

            // A failure is confined to this agreement. The loop continues with the next one, and
            // the process does not throw.
            try {
                // The measured time covers only the remote update call, not the scenario analysis.
                long startTime = System.currentTimeMillis();

                agreementTaskService.updateAgreement(
                    agentId,
                    agreementId,
                    getValuesList(editedB2BScenarios, EditedB2BScenario::id),
                    organizationId
                );

                long processingTime = System.currentTimeMillis() - startTime;

                // Log detailed B2B scenario update information
                String b2bScenarioNames = getValuesList(editedB2BScenarios, EditedB2BScenario::name).stream()
                    .map(name -> "'" + name + "'")
                    .collect(Collectors.joining(", "));

                progressTracker.logB2BScenarioUpdate(
                    agreementTrackedObject.getDisplayedName(),
                    editedB2BScenarios.size(),
                    b2bScenarioNames
                );

                progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), processingTime);

                // The wording follows the count: 1 gives "B2B Scenario", 2 gives "B2B Scenarios".
                log.debug(String.format("Agreement '%s' updated with %d %s: %s.",
                    agreementTrackedObject.getDisplayedName(),
                    editedB2BScenarios.size(),
                    editedB2BScenarios.size() > 1 ? "B2B Scenarios" : "B2B Scenario",
                    b2bScenarioNames));
            } catch (Exception e) {
                // The error text names the raw agreement id, while the tracker entry is keyed by
                // display name.
                String errorMessage = String.format(
                    "Update failed for %s. Error: %s",
                    agreementId,
                    collectAndConsolidateErrorMessages(e)
                );
                progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                log.error("Failed to update agreement '{}'", agreementTrackedObject.getDisplayedName(), e);
            }
        }

        // Log summary
        progressTracker.logSummary();

        // True if at least one agreement reached the update call, whether it succeeded or failed.
        return progressTracker.anyActionAttempted();
    }

    /**
     * Validates and deletes an agreement based on the provided context.
     * <p>
     * This method processes each agreement ID in the request, finds the corresponding tracked object,
     * and executes the delete operation.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement delete process
     * @return true if at least one delete was attempted, false if no deletions were performed
     */
    private boolean validateAndDeleteAgreement(AgreementActionProcessContext agreementActionProcessContext) {
        log.debug("#validateAndDeleteAgreement: agreementActionProcessContext = {}", agreementActionProcessContext);
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();

        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();
        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(
            agentId,
            agreementIds,
            organizationId
        );
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        // Initialize progress tracker
        AgreementActionProgressTracker progressTracker = AgreementActionProgressTracker.create(
            agreementActionProcessContext,
            agreementIds.size(),
            "delete"
        );

        Map<String, TrackedObject> agreementIdToAgreementTrackedObject = buildIdToObjectMap(
            agreementTrackedObjects,
            TrackedObject::getName
        );
        // Delete does no state check. Every requested id with a tracked object gets a delete call.
        for (String agreementId : agreementIds) {
            TrackedObject agreementTrackedObject = agreementIdToAgreementTrackedObject.get(agreementId);
            if (agreementTrackedObject == null) {
                progressTracker.logItemFailed(agreementId,
                    String.format("No tracked object found for agreement Id: '%s'.", agreementId));
                continue;
            }

            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "deleting Agreement");

            try {
                long startTime = System.currentTimeMillis();

                agreementTaskService.deleteAgreement(agentId, agreementId, organizationId);

                long processingTime = System.currentTimeMillis() - startTime;
                progressTracker.logItemSuccess(agreementTrackedObject.getDisplayedName(), processingTime);

                log.debug("Agreement '{}' deleted.", agreementTrackedObject.getDisplayedName());
            } catch (Exception e) {
                String errorMessage = String.format(
                    "Delete failed for %s. Error: %s",
                    agreementId,
                    collectAndConsolidateErrorMessages(e)
                );
                progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);
                log.error("Failed to delete agreement '{}'", agreementTrackedObject.getDisplayedName(), e);
            }
        }

        // Log summary
        progressTracker.logSummary();

        return progressTracker.anyActionAttempted();
    }

    /**
     * Unified method to process agreement actions (activation or deactivation) for one or more agreement IDs.
     * <p>
     * This method implements the common logic for both activation and deactivation operations,
     * determining which agreement IDs need the requested action based on their current state.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement action process
     * @param isAgreementActivation         true if the operation is activation, false if deactivation
     * @param agreementActionExecutor       The executor that will perform the action on the agreement
     * @return true if at least one action was attempted, false if all items were skipped
     */
    private boolean processAgreementAction(AgreementActionProcessContext agreementActionProcessContext,
                                           boolean isAgreementActivation,
                                           AgreementActionExecutor agreementActionExecutor) {
        AgreementActionProcessRequest agreementActionProcessContextRequest = agreementActionProcessContext.getRequest();
        String agentId = agreementActionProcessContextRequest.getAgentId();
        String organizationId = agreementActionProcessContextRequest.getOrganizationId();

        List<String> agreementIds = agreementActionProcessContextRequest.getAgreementIds().stream().toList();
        List<TrackedObject> agreementTrackedObjects = findAgreementTrackedObjects(
            agentId,
            agreementIds,
            organizationId
        );
        validateAgreementTrackedObjects(agreementTrackedObjects, agreementIds);

        // Initialize progress tracker
        String actionName = isAgreementActivation ? "activate" : "deactivate";
        AgreementActionProgressTracker progressTracker = AgreementActionProgressTracker.create(
            agreementActionProcessContext,
            agreementIds.size(),
            actionName
        );

        // Keyed by entity id and iterated over what was found, so requested ids with no tracked
        // object are simply not visited.
        Map<String, TrackedObject> agreementTrackedObjectIdToAgreementTrackedObject = buildIdToObjectMap(
            agreementTrackedObjects,
            AbstractEntity::getId
        );

        for (Map.Entry<String, TrackedObject> entry : agreementTrackedObjectIdToAgreementTrackedObject.entrySet()) {
            TrackedObject agreementTrackedObject = entry.getValue();
            progressTracker.logItemProcessing(agreementTrackedObject.getDisplayedName(), "analyzing Agreement status");

            // This is the state stored on the alive tracked object version, not a live query of
            // the agreement.
            boolean isAgreementActivated =
                agreementTrackedObject.getDeserializedAdditionalData().isActivated();

            // Determine if this agreement needs the action
            boolean shouldAttemptAction = isAgreementActivated && !isAgreementActivation ||
                !isAgreementActivated && isAgreementActivation;

            if (shouldAttemptAction) {
                try {
                    long startTime = System.currentTimeMillis();
                    agreementActionExecutor.execute(agreementActionProcessContext, agreementTrackedObject);

                    progressTracker.logItemSuccess(
                        agreementTrackedObject.getDisplayedName(),
                        System.currentTimeMillis() - startTime
                    );
                } catch (Exception e) {
                    String errorMessage = String.format(
                        "%s failed for %s. Error: %s",
                        actionName,
                        agreementTrackedObject.getDisplayedName(),
                        collectAndConsolidateErrorMessages(e)
                    );
                    progressTracker.logItemFailed(agreementTrackedObject.getDisplayedName(), errorMessage);

                    log.error("Failed to {} agreement '{}'", actionName, agreementTrackedObject.getDisplayedName(), e);
                }
            } else {
                // Skip items that are already in the target state
                String skipReason = isAgreementActivation ? "already activated" : "already deactivated";
                progressTracker.logItemSkipped(agreementTrackedObject.getDisplayedName(), skipReason);

                log.debug("Agreement '{}' is {}.", agreementTrackedObject.getDisplayedName(), skipReason);
            }
        }

        // Log summary
        progressTracker.logSummary();

        return progressTracker.anyActionAttempted();
    }

    /**
     * Handles the activation of a specific agreement.
     * <p>
     * This is a convenience method that delegates to executeAgreementAction with isAgreementActivation=true.
     * </p>
     */
    private void handleAgreementActivation(AgreementActionProcessContext agreementActionProcessContext,
                                           TrackedObject agreementTrackedObject) {
        executeAgreementAction(agreementActionProcessContext, agreementTrackedObject, true);
    }

    /**
     * Handles the deactivation of a specific agreement.
     * <p>
     * This is a convenience method that delegates to executeAgreementAction with isAgreementActivation=false.
     * </p>
     */
    private void handleAgreementDeactivation(AgreementActionProcessContext agreementActionProcessContext,
                                             TrackedObject agreementTrackedObject) {
        executeAgreementAction(agreementActionProcessContext, agreementTrackedObject, false);
    }

    /**
     * Unified method to execute an agreement action (activate or deactivate).
     * <p>
     * This method contains the common logic for both activation and deactivation operations,
     * with only the called agreement task service method differing based on the isAgreementActivation parameter.
     * </p>
     *
     * @param agreementActionProcessContext Context and parameters of the agreement action process
     * @param agreementTrackedObject        The tracked object of the agreement to act upon
     * @param isAgreementActivation         true for activation, false for deactivation
     */
    private void executeAgreementAction(AgreementActionProcessContext agreementActionProcessContext,
                                        TrackedObject agreementTrackedObject,
                                        boolean isAgreementActivation) {
        try {
            String agentId = agreementActionProcessContext.getRequest().getAgentId();
            String organizationId = agreementActionProcessContext.getRequest().getOrganizationId();

            // The tracked object name is the agreement id, matching the objectNames search.
            String agreementId = agreementTrackedObject.getName();

            if (isAgreementActivation) {
                agreementTaskService.activateAgreement(agentId, agreementId, organizationId);
            } else {
                agreementTaskService.deactivateAgreement(agentId, agreementId, organizationId);
            }

            log.debug(
                "Agreement '{}' is {}.",
                agreementTrackedObject.getDisplayedName(),
                isAgreementActivation ? "activated" : "deactivated"
            );
        } catch (Exception exception) {
            // Wraps any failure with the action and display name, keeping the original as the
            // cause.
            throw new ApplicationException(
                String.format(
                    "Failed to %s agreement '%s'.",
                    isAgreementActivation ? "activate" : "deactivate",
                    agreementTrackedObject.getDisplayedName()
                ),
                exception
            );
        }
    }

    /**
     * Validates that the list of tracked objects for agreements is not empty.
     * <p>
     * This method checks if any agreement tracked objects were found, and throws an exception if none were found.
     * </p>
     *
     * @param trackedObjects List of tracked objects to validate
     * @param agreementIds   List of agreement IDs that were used to find the tracked objects
     */
    private void validateAgreementTrackedObjects(List<TrackedObject> trackedObjects, List<String> agreementIds) {
        // Only an empty result is rejected. Callers still look up individual ids, which may be
        // absent from a partial result.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(String.format("No tracked objects found for agreement Ids: '%s'.", agreementIds));
        }
    }

    /**
     * Finds tracked objects for the specified agreement IDs.
     * <p>
     * This method searches for tracked objects of type CLOUD_AGREEMENT that match the specified agreement IDs,
     * using the latest alive version of each tracked object.
     * </p>
     *
     * @param agentId        The ID of the agent
     * @param agreementIds   List of agreement IDs to find tracked objects for
     * @param organizationId The ID of the organization
     * @return List of tracked objects for the specified agreements
     */
    private List<TrackedObject> findAgreementTrackedObjects(String agentId,
                                                            List<String> agreementIds,
                                                            String organizationId) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(List.of(CLOUD_AGREEMENT))
            .objectNames(agreementIds)
            .useAliveActualVersion()
            .build();

        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false);
    }

    /**
     * Finds tracked objects for B2B scenarios within the specified groups.
     * <p>
     * This method searches for tracked objects of type CLOUD_B2B_SCENARIO that belong to the specified groups,
     * using the latest alive version for each object.
     * </p>
     *
     * @param agentId                     The ID of the agent
     * @param trackedObjectGroupIds       List of group IDs to find B2B scenario tracked objects for
     * @param organizationId              The ID of the organization
     * @return List of tracked objects for B2B scenarios in the specified groups
     */
    private List<TrackedObject> findB2bScenarioTrackedObjects(String agentId,
                                                              List<String> trackedObjectGroupIds,
                                                              String organizationId) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(organizationId)
            .agentId(agentId)
            .objectTypes(List.of(CLOUD_B2B_SCENARIO))
            .groupIds(trackedObjectGroupIds)
            .useAliveActualVersion()
            .build();

        return trackedObjectSearchService.searchByCriteria(searchCriteria, false, false);
    }
}
