/*
 * Holds a test case as plain data. Lombok generates a getter, setter and toString for each field
 * here and in the two nested classes, so nothing is validated and unset fields stay null, false or
 * 0.
 */
package com.garravan.irt.testing.rest.dto.testcase;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseDto {

    private String id;
    private String agentObjectId;
    private Date creationDate;
    private String createdBy;
    private ProcessingType processingType;
    private String title;
    private TestCaseType testCaseType;
    private boolean hasConfidentialData;
    private String additionalData;
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private int countOfMessages;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;

    /**
     * Both this field and testObjects use IntegrationObjectDto, and nothing here keeps
     * agentObjectId equal to agentObject's id.
     */
    private IntegrationObjectDto agentObject;
    private List<IntegrationObjectDto> testObjects;

    /**
     * The generated toString prints each suite through TestSuiteDto's own generated toString.
     */
    private List<TestSuiteDto> testSuites;

    @Getter
    @Setter
    @ToString
    public static class IntegrationObjectDto {

        private String id;
        private String title;

    }

    @Getter
    @Setter
    @ToString
    public static class TestSuiteDto {

        private String id;
        private String title;

    }
}
