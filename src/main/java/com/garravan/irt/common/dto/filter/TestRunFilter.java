/*
 * Filters test runs by a title text, matched with LIKE after wrapParams, and by start and end
 * dates kept as given; sorting is allowed by title, start date or end date.
 */
package com.garravan.irt.common.dto.filter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestRunFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("TITLE", "START_DATE", "END_DATE");

    private String title;
    private Date startDate;
    private Date endDate;

    public TestRunFilter(String organizationId) {
        super(organizationId);
    }

    public void wrapParams() {
        title = wrapParamForLikeStatementIfNeedsWithIgnoringNull(title);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
