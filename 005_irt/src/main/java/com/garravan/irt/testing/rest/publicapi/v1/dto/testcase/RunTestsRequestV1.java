/*
 * Request body for starting test runs: test case ids, a run type, and where to run them. Targets
 * come either from runOnCriteriaList or from the older testSystemIds. Call
 * convertTestSystemIdsToRunOnCriteriaList before reading the list, so that the older form is
 * folded into it.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class RunTestsRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    List<String> testCaseIds;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    TestCaseType testRunType;

    /**
     * The parameter is deprecated, but supported for backward compatibility. Please set runOnCriteriaList instead.
     */
    @Deprecated
    List<String> testSystemIds;

    List<RunOnCriteria> runOnCriteriaList;

    /**
     * The field starts as true, so a body that leaves out this hidden field still activates the
     * change list.
     */
    @Schema(hidden = true)
    boolean activateChangeList = true;

    @Schema(hidden = true)
    boolean updateChannelsWithPassword;

    @Schema(hidden = true)
    List<String> integrationObjectIdsWithPassword;

    /**
     * Appends one criteria per testSystemIds entry to whatever runOnCriteriaList already holds, so
     * calling it a second time adds the same entries again.
     */
    public void convertTestSystemIdsToRunOnCriteriaList() {
        // The list is created first so that callers get a non-null list even when testSystemIds is
        // empty.
        if (runOnCriteriaList == null) {
            runOnCriteriaList = new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(testSystemIds)) {
            return;
        }
        for (String testSystemId : testSystemIds) {
            // "sys1|Prod" gives id "sys1" and description "Prod". "sys1" alone gives that id with
            // a null description. A null entry yields -1 here and therefore a null id.
            int position = StringUtils.lastIndexOf(testSystemId, "|");
            String landscapeItemSystemDescription = null;
            String testSystemIdValue;
            if (position >= 0) {
                // The limit of -1 keeps trailing empty strings, so "sys1|" still splits into two
                // elements and values[1] is the empty string rather than out of range.
                String[] values = testSystemId.split("\\|", -1);
                testSystemIdValue = values[0];
                landscapeItemSystemDescription = values[1];
            } else {
                testSystemIdValue = testSystemId;
            }
            runOnCriteriaList.add(RunOnCriteria.builder()
                .testSystemId(testSystemIdValue)
                .landscapeItemSystemDescription(landscapeItemSystemDescription)
                .build());
        }
    }
}
