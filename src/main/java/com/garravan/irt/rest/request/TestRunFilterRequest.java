/*
 * Test-run page filter with a title and a date range, converted into a TestRunFilter for the
 * caller's organization.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.TestRunFilter;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TestRunFilterRequest extends AbstractFilterRequest {

    @JsonProperty("TITLE")
    private String title;
    /**
     * Both dates use upper-case JSON keys (START_DATE, END_DATE) and are passed on unchanged, null
     * included.
     */
    @JsonProperty("START_DATE")
    private Date startDate;
    @JsonProperty("END_DATE")
    private Date endDate;

    public TestRunFilter toTestRunFilter(String organizationId) {
        TestRunFilter filter = fillPaging(new TestRunFilter(organizationId));
        filter.setTitle(title);
        filter.setStartDate(startDate);
        filter.setEndDate(endDate);
        return filter;
    }

}
