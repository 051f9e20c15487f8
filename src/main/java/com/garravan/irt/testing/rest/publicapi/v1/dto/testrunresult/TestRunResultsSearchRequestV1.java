/*
 * Body of the public test run result search; toTestRunResultSearchCriteria turns it into internal
 * criteria for the caller's organization.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testrunresult;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Public search body for test run results, mapped to the internal criteria.
 */
@Getter
@Setter
@ToString
@Schema(description = "Test run results search request")
public class TestRunResultsSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testRunIds;

    @Schema(nullable = true)
    private String inboundMessageId;

    @Schema(nullable = true)
    private String orderNumber;

    @Schema(nullable = true)
    private TestRunResultStatus resultStatus;

    @Schema(nullable = true)
    private String externalId;

    /**
     * The organization id comes from the caller, not the request body.
     */
    public TestRunResultSearchCriteria toTestRunResultSearchCriteria(String organizationId) {
        TestRunResultSearchCriteria criteria = new TestRunResultSearchCriteria(organizationId);
        // Only the run id list goes through IrtUtils.nullIfEmpty; the string filters are copied as
        // given, so an empty string is passed on rather than turned into null.
        criteria.setTestRunIds(IrtUtils.nullIfEmpty(testRunIds));
        criteria.setInboundMessageId(inboundMessageId);
        criteria.setOrderNumber(orderNumber);
        // The status is already a TestRunResultStatus enum, so no conversion happens here.
        criteria.setResultStatus(resultStatus);
        criteria.setExternalId(externalId);
        return criteria;
    }
}
