/*
 * A serializable record of the progress of one preparation request. Its fields are changed through
 * Lombok setters and the one merge method. The three sets of agent ids and the per-agent maps
 * carry the state of each stage. Result items hold one entry per request entry id, so a later
 * result for the same entry replaces the earlier one instead of adding a duplicate.
 */
package com.garravan.irt.testing.scenariopreparation;

import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Progress and outcome of one scenario preparation request (adding/removing PI modules, logging
 * configuration, API proxy policies). Kept in the Hazelcast map "scenarioPreparationResultMap"
 * under {@link #requestId}; callers poll it until {@link #finished}.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ScenarioPreparationResult implements Serializable {

    private String requestId;
    private String organizationId;
    private String executedBy;
    private boolean manualRequest;
    private boolean finished;
    private String errorMessage;
    /**
     * Starts empty rather than null, so updateResultItemInTheList works on objects built with the
     * no-argument constructor.
     */
    private List<ScenarioUpdateResultItem> resultItems = new ArrayList<>();
    /**
     * A LinkedHashSet drops a repeated id and keeps the order of first insertion.
     */
    private Set<String> successfullyUpdatedIntegrationObjectIds = new LinkedHashSet<>();
    private Map<String, Boolean> agentIdToNeedToPerformPostSynchronization = new HashMap<>();
    /**
     * A new result always starts in the first stage, whichever constructor built it.
     */
    private Stage stage = Stage.INITIAL_SYNCHRONIZATION;
    /**
     * Agents synchronized before the update (one synchronization per agent) and those whose
     * synchronization has reported back; the update starts when both sets have the same size.
     */
    private Set<String> relatedSynchronizationRequests = new LinkedHashSet<>();
    private Set<String> finishedSynchronizationRequests = new LinkedHashSet<>();
    /**
     * Agents named by the request for the synchronization after the update.
     */
    private Set<String> agentIdsToSynchronize = new LinkedHashSet<>();
    /**
     * PI/PO change list (Integration Directory) that holds the changes of each agent, and whether
     * it is to be activated at the end.
     */
    private Map<String, String> agentIdToChangeListId = new HashMap<>();
    private Map<String, Boolean> agentIdToActivateChangeList = new HashMap<>();

    public ScenarioPreparationResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    /**
     * Replaces the item of the same request entry id with the given one, or adds it.
     */
    public void updateResultItemInTheList(ScenarioUpdateResultItem scenarioUpdateResultItem) {
        // Throws NullPointerException if the item or its request entry is null, before the list is
        // touched.
        String requestEntryId = scenarioUpdateResultItem.getRequestEntry().getId();
        for (int index = 0; index < resultItems.size(); index++) {
            // Objects.equals lets two null ids match each other. The scan is linear and replaces
            // only the first match.
            if (Objects.equals(resultItems.get(index).getRequestEntry().getId(), requestEntryId)) {
                resultItems.set(index, scenarioUpdateResultItem);
                return;
            }
        }
        // No match means a new entry goes at the end, so the list keeps the order in which entries
        // first arrived.
        resultItems.add(scenarioUpdateResultItem);
    }

    public enum Stage {
        INITIAL_SYNCHRONIZATION,
        SCENARIO_UPDATE,
        POST_SYNCHRONIZATION
    }

    /**
     * The state of one scenario update request of the preparation.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class ScenarioUpdateResultItem implements Serializable {

        private String ownerRequestId;
        private ScenarioUpdateRequest requestEntry;
        private boolean successful;
        private String errorMessage;

        public ScenarioUpdateResultItem(String ownerRequestId, ScenarioUpdateRequest requestEntry) {
            this.ownerRequestId = ownerRequestId;
            this.requestEntry = requestEntry;
        }

        /**
         * Class.cast throws ClassCastException when the entry is of another type and returns null
         * when the entry is null. For example, asking for AddProModuleRequest fails for any other
         * request type.
         */
        public <T extends ScenarioUpdateRequest> T getConcreteRequestEntry(Class<T> requestClass) {
            return requestClass.cast(requestEntry);
        }
    }
}
