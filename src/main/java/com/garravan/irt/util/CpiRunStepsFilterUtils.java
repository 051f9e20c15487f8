/*
 * Decides for each run step whether a captured CPI message is kept, and warns about filter entries
 * that match no step of the iFlows. checkIfParametersSatisfyToFilter applies the finishing-only
 * switch first. It then looks for the step id either bare or as a name, a pipe and the id, and
 * lets the strategy turn that match into keep or skip. Both getWarningAboutNotFoundRunStepIds
 * overloads share buildWarning, which accepts the same two id forms.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.IntegrationObject.RecordingConfiguration;
import com.garravan.irt.common.model.IntegrationObject.TestConfiguration;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Run-step selection of CPI test and recording configurations. The filter holds model step ids
 * of the iFlow(s); with EXCLUDE_RUN_STEPS the listed steps are skipped (an empty list keeps every
 * step), with INCLUDE_RUN_STEPS only they are kept. "Only finishing run steps" keeps only the end
 * events of the iFlow and ignores the filter.
 */
public final class CpiRunStepsFilterUtils {

    private CpiRunStepsFilterUtils() {
    }

    /**
     * Returns null when there is no configuration or only finishing run steps are kept, because
     * the filter is ignored in that case.
     */
    public static String getWarningAboutNotFoundRunStepIds(Map<String, Set<String>> iflowTechnicalNameToModelStepIds,
                                                           TestConfiguration testConfiguration) {
        if (testConfiguration == null || testConfiguration.isUseOnlyFinishingRunSteps()) {
            return null;
        }
        return buildWarning(iflowTechnicalNameToModelStepIds, testConfiguration.getRunStepsFilter());
    }

    /**
     * Same rule as the test-configuration overload, applied to a recording configuration.
     */
    public static String getWarningAboutNotFoundRunStepIds(Map<String, Set<String>> iflowTechnicalNameToModelStepIds,
                                                           RecordingConfiguration recordingConfiguration) {
        if (recordingConfiguration == null || recordingConfiguration.isUseOnlyFinishingRunSteps()) {
            return null;
        }
        return buildWarning(iflowTechnicalNameToModelStepIds, recordingConfiguration.getRunStepsFilter());
    }

    /**
     * @return true when a message of the given run step (model step id and activity) of the iFlow
     * has to be kept according to the test configuration
     */
    public static boolean checkIfParametersSatisfyToFilter(TestConfiguration testConfiguration,
                                                           TrackedObject cpiTrackedObject,
                                                           String modelStepId,
                                                           String activity) {
        // Without a configuration every message is kept.
        if (testConfiguration == null) {
            return true;
        }
        // Finishing-only overrides both the filter and the strategy. For example, activity
        // "MessageEndEvent" is kept, "ContentModifier" is not, and a null activity is dropped.
        if (testConfiguration.isUseOnlyFinishingRunSteps()) {
            return isFinishingActivity(activity);
        }
        Set<String> runStepsFilter = testConfiguration.getRunStepsFilter();
        // A step is listed when the filter is non-empty, the id is not null, and the filter holds
        // either the bare id or "name|id". For example, {"Orders|CallActivity_1"} lists
        // CallActivity_1 only when the tracked object is named Orders. cpiTrackedObject is read
        // only when the bare id is absent.
        boolean listed = CollectionUtils.isNotEmpty(runStepsFilter) && modelStepId != null
            && (runStepsFilter.contains(modelStepId)
            || runStepsFilter.contains(cpiTrackedObject.getName() + "|" + modelStepId));
        // A null strategy behaves like EXCLUDE_RUN_STEPS, so an empty filter lists nothing and
        // every step is kept. With INCLUDE_RUN_STEPS, an empty filter keeps no step.
        if (RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS.equals(testConfiguration.getRunStepsSelectionStrategy())
            || testConfiguration.getRunStepsSelectionStrategy() == null) {
            return !listed;
        }
        return listed;
    }

    private static boolean isFinishingActivity(String activity) {
        return activity != null && StringUtils.endsWithIgnoreCase(activity, "EndEvent");
    }

    private static String buildWarning(Map<String, Set<String>> iflowTechnicalNameToModelStepIds, Set<String> runStepsFilter) {
        // With no filter or no known iFlows there is nothing to compare, so no warning is built.
        if (CollectionUtils.isEmpty(runStepsFilter) || iflowTechnicalNameToModelStepIds == null || iflowTechnicalNameToModelStepIds.isEmpty()) {
            return null;
        }
        // Known ids are collected in both accepted forms, bare and "iflowName|stepId", so filter
        // entries of either form are recognised. Null step sets are skipped, and null ids get no
        // prefixed form.
        Set<String> knownStepIds = new LinkedHashSet<>();
        iflowTechnicalNameToModelStepIds.forEach((iflowName, stepIds) -> {
            if (stepIds != null) {
                knownStepIds.addAll(stepIds);
                stepIds.stream().filter(Objects::nonNull).map(stepId -> iflowName + "|" + stepId).forEach(knownStepIds::add);
            }
        });
        // The TreeSet sorts and deduplicates the unknown ids so the message text is stable. Blank
        // filter entries are never reported.
        Set<String> notFound = new TreeSet<>();
        for (String runStepId : runStepsFilter) {
            if (StringUtils.isNotBlank(runStepId) && !knownStepIds.contains(runStepId)) {
                notFound.add(runStepId);
            }
        }
        if (notFound.isEmpty()) {
            return null;
        }
        // For example, filter {"A", "X|B"} against {X: [A]} gives known {A, X|A} and the message
        // "Run step IDs [X|B] were not found in iFlow(s) [X]".
        return "Run step IDs %s were not found in iFlow(s) %s".formatted(notFound, sorted(iflowTechnicalNameToModelStepIds.keySet()));
    }

    private static Set<String> sorted(Collection<String> values) {
        return new TreeSet<>(values);
    }
}
