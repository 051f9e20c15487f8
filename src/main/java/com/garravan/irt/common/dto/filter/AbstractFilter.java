/*
 * Holds what every page filter shares: the organization id, the sort entities and the page window.
 * A subclass names its allowed sort columns through getPossibleColumnNames, which
 * validateSortEntitiesColumnNames checks each sort against while filling in a missing direction.
 * The LIKE helper is shared by the subclasses' wrapParams methods, which rewrite their own text
 * fields in place.
 */
package com.garravan.irt.common.dto.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Base of the page filters sent by the web UI: organization scope, sorting and paging. Each
 * subclass names the columns it can be sorted by.
 */
@Getter
@Setter
@ToString
public abstract class AbstractFilter {

    protected String organizationId;
    protected List<SortEntity> sortEntities = new ArrayList<>();
    /**
     * Page size and rows skipped: showing the third page of 20 rows means 20 here and 40 in
     * countOfSkippedObjects.
     */
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;

    protected AbstractFilter(String organizationId) {
        this.organizationId = organizationId;
    }

    protected AbstractFilter(String organizationId, List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects) {
        this.organizationId = organizationId;
        // A null list becomes an empty one, so later code can iterate the sorts without a null
        // check.
        this.sortEntities = sortEntities != null ? sortEntities : new ArrayList<>();
        this.countOfObjectsOnPage = countOfObjectsOnPage;
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    /**
     * The column names (as used in the sort entities and the JSON keys) this filter can be sorted by.
     */
    public abstract List<String> getPossibleColumnNames();

    /**
     * Rejects sort entities whose column is not one of the possible column names, so that nothing
     * unknown reaches the ORDER BY of a query.
     */
    public void validateSortEntitiesColumnNames() {
        if (CollectionUtils.isEmpty(sortEntities)) {
            return;
        }
        List<String> possibleColumnNames = getPossibleColumnNames();
        for (SortEntity sortEntity : sortEntities) {
            // Matching is exact and case-sensitive, so "name" is rejected where "NAME" is allowed;
            // a null entry is rejected too.
            if (sortEntity == null || !possibleColumnNames.contains(sortEntity.getColumnName())) {
                throw new IllegalArgumentException(String.format(
                    "Unsupported sort column %s, possible values are %s",
                    sortEntity == null ? null : sortEntity.getColumnName(),
                    possibleColumnNames
                ));
            }
            if (sortEntity.getSortDirection() == null) {
                // The missing direction is written into the entity itself, so the caller's list
                // afterwards holds ASC for it.
                sortEntity.setSortDirection(SortEntity.SortDirection.ASC);
            }
        }
    }

    /**
     * Prepares a text parameter for a LIKE comparison: a blank value stays null, a value that
     * already carries a % wildcard is kept as typed, any other value is matched as a substring.
     */
    protected String wrapParamForLikeStatementIfNeedsWithIgnoringNull(String param) {
        if (StringUtils.isBlank(param)) {
            return null;
        }
        String trimmedParam = param.trim();
        // Example: " abc " becomes "%abc%" and "ab%" stays "ab%"; since a wrapped value contains
        // %, wrapping it again changes nothing.
        if (trimmedParam.contains("%")) {
            return trimmedParam;
        }
        return "%" + trimmedParam + "%";
    }
}
