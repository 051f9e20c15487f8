/*
 * Filters test suites by title, sortable by title or creation date; wrapParams prepares the title
 * for LIKE matching and addDefaultSortsIfNecessary supplies a newest-first sort.
 */
package com.garravan.irt.common.dto.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@ToString
public class TestSuiteFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("TITLE", "CREATION_DATE");

    private String title;

    public TestSuiteFilter(String organizationId) {
        super(organizationId);
    }

    public void wrapParams() {
        title = wrapParamForLikeStatementIfNeedsWithIgnoringNull(title);
    }

    /**
     * Without a sort chosen by the caller, the newest test suites come first.
     */
    public void addDefaultSortsIfNecessary() {
        // Both a null and an empty sort list get the default, and a fresh list replaces the old
        // one rather than being added to; CREATION_DATE passes validation, so the order of the two
        // calls does not matter.
        if (CollectionUtils.isEmpty(sortEntities)) {
            sortEntities = new ArrayList<>();
            sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
