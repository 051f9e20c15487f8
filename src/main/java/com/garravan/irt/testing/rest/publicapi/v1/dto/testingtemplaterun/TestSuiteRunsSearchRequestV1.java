/*
 * Body of the public test suite run search; toTestingTemplateRunSearchCriteria builds the internal
 * criteria, where test suites are called testing templates.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public search body for test suite runs, mapped to the internal criteria.
 */
@Getter
@Setter
@ToString
@Schema(description = "Test suite runs search request")
public class TestSuiteRunsSearchRequestV1 {

    /**
     * The schema default only documents the field; nothing here initializes the list, so an
     * omitted list stays null.
     */
    @Schema(defaultValue = "[]")
    private List<String> testSuiteIds;

    @Schema(defaultValue = "[]")
    private List<String> testSuiteRunIds;

    @Schema(nullable = true)
    private Date startDate;

    @Schema(nullable = true)
    private Date endDate;

    /**
     * The organization id comes from the caller, not the request body.
     */
    public TestingTemplateRunSearchCriteria toTestingTemplateRunSearchCriteria(String organizationId) {
        TestingTemplateRunSearchCriteria criteria = new TestingTemplateRunSearchCriteria(organizationId);
        // Both id lists pass through IrtUtils.nullIfEmpty before reaching the criteria, while the
        // dates are copied as given, null included.
        criteria.setTestingTemplateIds(IrtUtils.nullIfEmpty(testSuiteIds));
        criteria.setTestingTemplateRunIds(IrtUtils.nullIfEmpty(testSuiteRunIds));
        criteria.setStartDate(startDate);
        criteria.setEndDate(endDate);
        return criteria;
    }
}
