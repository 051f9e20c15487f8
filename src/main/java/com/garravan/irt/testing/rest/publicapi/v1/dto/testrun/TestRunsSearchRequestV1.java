/*
 * Body of the public test run search, with toTestRunSearchCriteria building the internal criteria
 * for the caller's organization.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public search body for test runs, mapped to the internal criteria.
 */
@Getter
@Setter
@ToString
@Schema(description = "Test runs search request")
public class TestRunsSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testRunIds;

    @Schema(defaultValue = "[]")
    private List<String> testCaseIds;

    @Schema(defaultValue = "[]")
    private List<String> testSuiteRunIds;

    @Schema(nullable = true)
    private String status;

    /**
     * Unlike status, the type is an enum, so it is bound to TestCaseType when the body is read.
     */
    @Schema(nullable = true)
    private TestCaseType testCaseType;

    @Schema(nullable = true)
    private Date startDate;

    @Schema(nullable = true)
    private Date endDate;

    /**
     * The organization id comes from the caller, not the request body.
     */
    public TestRunSearchCriteria toTestRunSearchCriteria(String organizationId) {
        TestRunSearchCriteria criteria = new TestRunSearchCriteria(organizationId);
        // The three id lists pass through IrtUtils.nullIfEmpty; the remaining values are copied as
        // given, so a null status, type or date stays null.
        criteria.setTestRunIds(IrtUtils.nullIfEmpty(testRunIds));
        criteria.setTestCaseIds(IrtUtils.nullIfEmpty(testCaseIds));
        // Test suite run ids are set as testing template run ids of the criteria.
        criteria.setTestingTemplateRunIds(IrtUtils.nullIfEmpty(testSuiteRunIds));
        // Status is a free string and is not checked against any set of values here.
        criteria.setStatus(status);
        criteria.setTestCaseType(testCaseType);
        criteria.setStartDate(startDate);
        criteria.setEndDate(endDate);
        return criteria;
    }
}
