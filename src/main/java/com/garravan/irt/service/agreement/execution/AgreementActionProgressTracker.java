/*
 * Counts and logs the outcome of each agreement in one action run through the shared progress
 * context. create logs the start line. For each agreement, callers log processing, which advances
 * the [n/total] counter, then one of success, failure or skip. logSummary writes the counts at the
 * end; the counters are plain fields with no synchronization.
 */
package com.garravan.irt.service.agreement.execution;

import com.garravan.irt.common.progress.AbstractProgressResult;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes the progress of one agreement action run (update, delete, activate...) into the process
 * log and counts its outcomes for the summary.
 */
@Slf4j
public final class AgreementActionProgressTracker {

    private final AbstractProgressResult processContext;
    private final int totalCount;
    private final String actionName;
    /**
     * processedCount gives the position in progress lines; the outcome counters are kept
     * separately, so their sum differs from processedCount when an item gets no outcome logged.
     */
    private int processedCount;
    private int successCount;
    private int failedCount;
    private int skippedCount;

    /**
     * Only create builds instances, so every tracker has logged its start line.
     */
    private AgreementActionProgressTracker(AbstractProgressResult processContext, int totalCount, String actionName) {
        this.processContext = processContext;
        this.totalCount = totalCount;
        this.actionName = actionName;
    }

    public static AgreementActionProgressTracker create(AbstractProgressResult processContext, int totalCount, String actionName) {
        AgreementActionProgressTracker tracker = new AgreementActionProgressTracker(processContext, totalCount, actionName);
        processContext.logProgress("Starting %s of %d agreement(s)".formatted(actionName, totalCount));
        return tracker;
    }

    public void logItemProcessing(String agreementName, String step) {
        processedCount++;
        // E.g. the third call with a total of 10 logs "[3/10] Agreement 'X': " followed by the
        // step.
        processContext.logProgress("[%d/%d] Agreement '%s': %s".formatted(processedCount, totalCount, agreementName, step));
    }

    public void logB2BScenariosAlreadyUpdated(String agreementName, List<String> alreadyUpdatedScenarioNames) {
        // Names are quoted and joined with commas, e.g. [a, b] becomes 'a', 'b'; an empty list
        // gives an empty name list.
        String scenarioNames = alreadyUpdatedScenarioNames.stream()
            .map(name -> "'" + name + "'")
            .collect(Collectors.joining(", "));
        processContext.logProgress("Agreement '%s': B2B scenario(s) %s are already up to date".formatted(agreementName, scenarioNames));
    }

    public void logB2BScenarioUpdate(String agreementName, int scenarioCount, String scenarioNames) {
        // The singular label is used whenever the count is 1 or less, including 0.
        processContext.logProgress("Agreement '%s' updated with %d %s: %s".formatted(
            agreementName, scenarioCount, scenarioCount > 1 ? "B2B Scenarios" : "B2B Scenario", scenarioNames));
    }

    public void logItemSuccess(String agreementName, long processingTimeMillis) {
        successCount++;
        processContext.logProgress("Agreement '%s': %s succeeded in %d ms".formatted(agreementName, actionName, processingTimeMillis));
    }

    public void logItemFailed(String agreementName, String errorMessage) {
        failedCount++;
        processContext.logProgress("Agreement '%s': %s failed. %s".formatted(agreementName, actionName, errorMessage));
    }

    public void logItemSkipped(String agreementName, String reason) {
        skippedCount++;
        processContext.logProgress("Agreement '%s' skipped: %s".formatted(agreementName, reason));
    }

    public void logSummary() {
        // E.g. 3 successes, 1 failure and 1 skip with a total of 5 read "3 succeeded, 1 failed, 1
        // skipped of 5".
        String summary = "Agreement %s finished: %d succeeded, %d failed, %d skipped of %d".formatted(
            actionName, successCount, failedCount, skippedCount, totalCount);
        log.debug(summary);
        processContext.logProgress(summary);
    }

    /**
     * @return true when at least one agreement reached the remote action, successfully or not
     */
    public boolean anyActionAttempted() {
        // Skipped agreements don't count; true once any success or failure has been logged.
        return successCount + failedCount > 0;
    }
}
