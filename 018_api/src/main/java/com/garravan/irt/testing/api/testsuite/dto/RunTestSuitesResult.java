/*
 * Mutable result of a test suite run whose collection getters never return null. Each getter
 * creates an empty ArrayList or HashMap on first access and stores it in the field, so callers can
 * add to the returned collection directly and later reads see those additions. Lombok's @Getter
 * skips these hand-written getters and generates only isFatalErrorExists.
 */
package com.garravan.irt.testing.api.testsuite.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RunTestSuitesResult {

    private List<String> successfullyRunningTemplateIds;

    private List<String> createdTestingTemplateRunIds;

    private List<String> notRunningTemplateIds;

    private Map<String, List<String>> testingTemplateIdToNotPreparedTestCaseIdsMap;

    private boolean fatalErrorExists;

    private List<String> errorMessages;

    private List<String> testCasePreparationWarnings;

    /**
     * Passing null to a setter does not last: the next get replaces it with a new empty list.
     */
    public List<String> getSuccessfullyRunningTemplateIds() {
        if (successfullyRunningTemplateIds == null) {
            successfullyRunningTemplateIds = new ArrayList<>();
        }
        return successfullyRunningTemplateIds;
    }

    public List<String> getCreatedTestingTemplateRunIds() {
        if (createdTestingTemplateRunIds == null) {
            createdTestingTemplateRunIds = new ArrayList<>();
        }
        return createdTestingTemplateRunIds;
    }

    public List<String> getNotRunningTemplateIds() {
        if (notRunningTemplateIds == null) {
            notRunningTemplateIds = new ArrayList<>();
        }
        return notRunningTemplateIds;
    }

    /**
     * Keyed by testing template ID; each value lists test case IDs, and entries are added only by
     * callers, never by this class.
     */
    public Map<String, List<String>> getTestingTemplateIdToNotPreparedTestCaseIdsMap() {
        if (testingTemplateIdToNotPreparedTestCaseIdsMap == null) {
            testingTemplateIdToNotPreparedTestCaseIdsMap = new HashMap<>();
        }
        return testingTemplateIdToNotPreparedTestCaseIdsMap;
    }

    public List<String> getErrorMessages() {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        return errorMessages;
    }

    public List<String> getTestCasePreparationWarnings() {
        if (testCasePreparationWarnings == null) {
            testCasePreparationWarnings = new ArrayList<>();
        }
        return testCasePreparationWarnings;
    }

}
