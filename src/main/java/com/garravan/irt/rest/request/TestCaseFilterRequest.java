/*
 * Test-case page filter: paging plus a title and three id lists, converted into a TestCaseFilter
 * for the caller's organization.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.TestCaseFilter;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TestCaseFilterRequest extends AbstractFilterRequest {

    /**
     * Bound from the JSON key TITLE. The id lists are handed to the filter as they are, without
     * copying.
     */
    @JsonProperty("TITLE")
    private String title;
    private List<String> agentObjectIds;
    private List<String> testObjectIds;
    private List<String> testSuiteIds;

    public TestCaseFilter toTestCaseFilter(String organizationId) {
        TestCaseFilter filter = fillPaging(new TestCaseFilter(organizationId));
        filter.setTitle(title);
        filter.setAgentObjectIds(agentObjectIds);
        filter.setTestObjectIds(testObjectIds);
        filter.setTestSuiteIds(testSuiteIds);
        return filter;
    }

}
