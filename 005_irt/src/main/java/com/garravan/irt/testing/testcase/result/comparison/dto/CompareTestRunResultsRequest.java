/*
 * Request body naming the test run, test case and test suite run ids to compare, with two flags
 * for skipping results; Lombok generates public accessors for every field.
 */
package com.garravan.irt.testing.testcase.result.comparison.dto;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter(AccessLevel.PUBLIC)
@Getter(AccessLevel.PUBLIC)
@ToString
public class CompareTestRunResultsRequest {

    private List<String> testRunIds;

    private List<String> testCaseIds;

    private List<String> testSuiteRunIds;

    boolean skipOnlySuccessfullyComparedResults;

    boolean skipAlreadyComparedResults;
}
