/*
 * Mutable holder for one test run's meta data and message counters; only the test run id is fixed
 * at construction.
 */
package com.garravan.irt.testing.testcase.report.dto;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One line of the consolidated test run meta data report, keyed by the test run id.
 */
@Getter
@Setter
@ToString
@RequiredArgsConstructor
public class ConsolidatedTestRunMetaDataReportItem {

    /**
     * The only constructor argument; all other fields start at null or 0 and are filled through
     * setters.
     */
    private final String testRunId;
    private Date reportDate;
    private String runBy;
    private TestCaseType testCaseType;
    private int duration;
    private List<String> itemIgnoreList;
    private List<String> messagePropertiesIgnoreExpressions;
    private String message;
    private String partner;
    private TestRunStatus status;
    /**
     * The counters are plain ints; nothing here checks that the per-outcome counts add up to the
     * total.
     */
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;
}
