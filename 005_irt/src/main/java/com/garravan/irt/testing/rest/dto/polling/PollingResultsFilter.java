package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Filtering rules are as follows:
 * <ul>
 * <li>If {@link PollingResultsFilter#integrationObjectId} is null, all polling results of running and finished polling requests will be returned</li>
 * <li>If at least {@link PollingResultsFilter#integrationObjectId} is defined, only the results of the corresponding integration object
 * will be returned, as well as some additional filtering using the rest of the fields takes place:
 *     <ul>
 *         <li>if {@link PollingResultsFilter#skipRecordingRequestPollingResults} is true, then recording request polling results won't be returned</li>
 *         <li>if {@link PollingResultsFilter#skipTestRunPollingResults} is true, then test run polling results won't be returned</li>
 *         <li>if {@link PollingResultsFilter#recordingRequestIds} is defined, then only results of corresponding recording requests
 *         will be returned (only if {@link PollingResultsFilter#skipRecordingRequestPollingResults} isn't true of course)</li>
 *         <li>if {@link PollingResultsFilter#testRunIds} is defined, then only results of corresponding test runs
 *         will be returned (only if {@link PollingResultsFilter#skipTestRunPollingResults} isn't true of course)</li>
 *     </ul>
 * </li>
 * </ul>
 */
@Getter
@Setter
@ToString
public class PollingResultsFilter {

    /**
     * Null means no filtering. isEmpty looks only at this field.
     */
    private String integrationObjectId;

    /**
     * An empty list means no restriction by recording request; it does not mean none are returned.
     */
    private List<String> recordingRequestIds;

    private List<String> testRunIds;

    private boolean skipRecordingRequestPollingResults;
    private boolean skipTestRunPollingResults;

    /**
     * The getter writes an empty mutable list into the field on first use. Callers therefore never
     * see null and can test isEmpty or contains directly.
     */
    public List<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new ArrayList<>();
        }
        return recordingRequestIds;
    }

    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    /**
     * Every rule is checked and all errors are thrown together. An example that fails is
     * skipTestRunPollingResults true with testRunIds ["x"]. A blank integration object id fails
     * even when no other field is set.
     */
    public void validate() {
        Validator.requestValidator(true)
            .requireStringIsNotBlank(integrationObjectId, "Integration object id must be defined")
            .requireConditionIsMet(
                () -> !skipRecordingRequestPollingResults || getRecordingRequestIds().isEmpty(),
                "Parameter recordingRequestIds can't be defined if skipRecordingRequestPollingResults is true"
            )
            .requireConditionIsMet(
                () -> !skipTestRunPollingResults || getTestRunIds().isEmpty(),
                "Parameter testRunIds can't be defined if skipTestRunPollingResults is true"
            )
            .throwIfAtLeastOneErrorRegistered();
    }

    /**
     * True only while no integration object id is set, even if skip flags or id lists are filled.
     */
    public boolean isEmpty() {
        return integrationObjectId == null;
    }

}
