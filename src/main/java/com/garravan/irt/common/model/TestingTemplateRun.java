/*
 * Records one run of a testing template: who started it and when, the number of test cases,
 * per-status counts of the test runs, the overall result status and report type, with the template
 * and its test runs attached for display.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One run of a testing template (test suite).
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, exclude = {"testingTemplate", "testRuns"})
public class TestingTemplateRun extends AbstractEntity {
    private String organizationId;
    private String testingTemplateId;
    private Date runDate;
    private String runBy;
    // These counts hold the result statistics of the run; they are separate fields, so nothing
    // keeps them in step with the testRuns list.
    private int testCaseCount;
    private int totalRunsCount;
    private int successfulCount;
    private int erroredCount;
    private int notComparedCount;
    private int unfinishedCount;
    private int failedCount;
    private int timeoutElapsedCount;
    private int resultNotificationDelay;
    private TestRunStatus resultStatus;
    private TestingReportType reportType;
    private String mappingConfigurationId;
    private TestingTemplate testingTemplate;
    // Starts empty and is filled only where a caller loads the test runs.
    private List<TestRun> testRuns = new ArrayList<>();
}
