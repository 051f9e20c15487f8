/*
 * Filters test cases by title and by lists of agent object, test object and test suite ids,
 * sortable by title or creation date. wrapParams prepares the title for LIKE matching,
 * addDefaultSortsIfNecessary supplies a newest-first sort, and copyTestCaseFilter clones the
 * filter including its sorts and page window.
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
public class TestCaseFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("TITLE", "CREATION_DATE");

    private String title;
    private List<String> agentObjectIds;
    private List<String> testObjectIds;
    private List<String> testSuiteIds;
    private boolean initFullAgentObject;
    private boolean initTrimmedDataCollections;

    public TestCaseFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Shallow copy used to run one filter in several parts: the id lists are shared with the
     * original, so the parts replace a list on the copy through its setter.
     */
    public static TestCaseFilter copyTestCaseFilter(TestCaseFilter oldTestCaseFilter) {
        // Only the organization id goes through the constructor; the sort list, the page window
        // and the rest follow through setters, so the copy holds the very same sort list object.
        TestCaseFilter newTestCaseFilter = new TestCaseFilter(oldTestCaseFilter.getOrganizationId());
        newTestCaseFilter.setSortEntities(oldTestCaseFilter.getSortEntities());
        newTestCaseFilter.setCountOfObjectsOnPage(oldTestCaseFilter.getCountOfObjectsOnPage());
        newTestCaseFilter.setCountOfSkippedObjects(oldTestCaseFilter.getCountOfSkippedObjects());
        newTestCaseFilter.setTitle(oldTestCaseFilter.getTitle());
        newTestCaseFilter.setAgentObjectIds(oldTestCaseFilter.getAgentObjectIds());
        newTestCaseFilter.setTestObjectIds(oldTestCaseFilter.getTestObjectIds());
        newTestCaseFilter.setTestSuiteIds(oldTestCaseFilter.getTestSuiteIds());
        newTestCaseFilter.setInitFullAgentObject(oldTestCaseFilter.isInitFullAgentObject());
        newTestCaseFilter.setInitTrimmedDataCollections(oldTestCaseFilter.isInitTrimmedDataCollections());
        return newTestCaseFilter;
    }

    public void wrapParams() {
        title = wrapParamForLikeStatementIfNeedsWithIgnoringNull(title);
    }

    /**
     * Without a sort chosen by the caller, the newest test cases come first.
     */
    public void addDefaultSortsIfNecessary() {
        if (CollectionUtils.isEmpty(sortEntities)) {
            // A new list replaces the empty one instead of being filled, so a copy that shares an
            // empty sort list leaves the original's list unchanged. CREATION_DATE is among the
            // possible columns, so validation accepts it whether it runs before or after.
            sortEntities = new ArrayList<>();
            sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
