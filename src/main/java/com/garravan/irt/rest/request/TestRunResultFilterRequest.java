/*
 * Test-run-result page filter: paging, the test run, result statuses and message position fields,
 * converted into a TestRunResultFilter for the caller's organization.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TestRunResultFilterRequest extends AbstractFilterRequest {

    private String testRunId;
    /**
     * The single JSON key RESULT_STATUS carries a list of statuses; BRANCH_ID and CHILD_COUNT also
     * keep upper-case keys.
     */
    @JsonProperty("RESULT_STATUS")
    private List<TestRunResultStatus> resultStatuses;
    private String modelStepId;
    private String activity;
    @JsonProperty("BRANCH_ID")
    private String branchId;
    /**
     * Boxed so that an omitted index stays null rather than 0.
     */
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    @JsonProperty("CHILD_COUNT")
    private Integer childCount;
    private Boolean relatesToFirstMpl;

    public TestRunResultFilter toTestRunResultFilter(String organizationId) {
        // Paging is copied first, and every other field is set after it without touching paging.
        TestRunResultFilter filter = fillPaging(new TestRunResultFilter(organizationId));
        filter.setTestRunId(testRunId);
        filter.setResultStatuses(resultStatuses);
        filter.setModelStepId(modelStepId);
        filter.setActivity(activity);
        filter.setBranchId(branchId);
        filter.setSplitIndex(splitIndex);
        filter.setMulticastIndex(multicastIndex);
        filter.setGarravanSplitIndex(garravanSplitIndex);
        filter.setGarravanMulticastIndex(garravanMulticastIndex);
        filter.setChildCount(childCount);
        filter.setRelatesToFirstMpl(relatesToFirstMpl);
        return filter;
    }

}
