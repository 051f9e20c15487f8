/*
 * Filters the results of a test run by a status list and by position fields, sortable by result
 * status, branch id or child count. Unlike MessageFilter it has no wrapParams, so its text fields
 * keep blank strings as given.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Page filter of test run results. The position fields (model step, activity, branch, split and
 * multicast indexes, child count, first-MPL flag) are compared exactly.
 */
@Getter
@Setter
@ToString
public class TestRunResultFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("RESULT_STATUS", "BRANCH_ID", "CHILD_COUNT");

    private String testRunId;
    /**
     * Several statuses can be asked for at once; the list is kept as passed.
     */
    private List<TestRunResultStatus> resultStatuses;
    private String modelStepId;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    private Integer childCount;
    private Boolean relatesToFirstMpl;

    public TestRunResultFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
