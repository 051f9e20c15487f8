/*
 * Holds message group ids, test run ids and a target test suite id and title, with Lombok
 * accessors.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExtractRelatedSourceDataAsTestCaseRequest {

    private List<String> messageGroupIds;
    private List<String> testRunIds;
    private String testSuiteId;
    private String testSuiteTitle;
    boolean skipAlreadyComparedResults;
}
