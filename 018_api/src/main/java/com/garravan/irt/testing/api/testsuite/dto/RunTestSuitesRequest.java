/*
 * Request naming the templates to run, with optional run criteria and test case subsets, each
 * keyed by testing template ID.
 */
package com.garravan.irt.testing.api.testsuite.dto;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
@ToString
public class RunTestSuitesRequest {

    private List<String> testingTemplateIds;

    private TestCaseType testRunType;

    /**
     * Each template ID maps to a list of RunOnCriteria, so one template can carry several targets.
     */
    private Map<String, List<RunOnCriteria>> testingTemplateIdToRunOnCriteriaList;

    /**
     * The true default only applies through the no-args constructor; the all-args constructor
     * assigns whatever value is passed.
     */
    private boolean activateChangeList = true;

    private boolean updateChannelsWithPassword;

    private List<String> integrationObjectIdsWithPassword;

    private Map<String, List<String>> testingTemplateIdToTestCaseIds;

}
