/*
 * Search filter for testing templates from the public API, turned into
 * TestingTemplateSearchCriteria together with an organization id supplied by the caller rather
 * than by the body. The hidden fields stay out of the published schema; the two booleans default
 * to false and the test case filter to null when not set.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Test suites search request")
public class TestSuitesSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testingTemplateIds;

    @Schema(nullable = true)
    private String title;

    @Schema(nullable = true)
    private Boolean scheduled;

    @Schema(hidden = true)
    private List<String> testCaseIdsFilter;

    @Schema(hidden = true)
    private boolean ignoreTestCases = false;

    @Schema(hidden = true)
    private boolean onlyNonTicketRelatedTestingTemplates = false;

    /**
     * The organization id comes only from this argument; the arguments follow the criteria
     * constructor's order, so reordering either side silently swaps the title, flag and list
     * values; template ids pass through IrtUtils.nullIfEmpty before use.
     */
    public TestingTemplateSearchCriteria toTestingTemplateSearchCriteria(String organizationId) {
        return new TestingTemplateSearchCriteria(
            organizationId,
            this.title,
            this.scheduled,
            IrtUtils.nullIfEmpty(this.testingTemplateIds),
            this.testCaseIdsFilter,
            this.ignoreTestCases,
            this.onlyNonTicketRelatedTestingTemplates
        );
    }
}
