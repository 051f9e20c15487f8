/*
 * Test-suite page filter: paging and a title, converted into a TestSuiteFilter for the caller's
 * organization.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TestSuiteFilterRequest extends AbstractFilterRequest {

    /**
     * Read from the JSON key TITLE rather than title.
     */
    @JsonProperty("TITLE")
    private String title;

    public TestSuiteFilter toTestSuiteFilter(String organizationId) {
        TestSuiteFilter filter = fillPaging(new TestSuiteFilter(organizationId));
        filter.setTitle(title);
        return filter;
    }

}
