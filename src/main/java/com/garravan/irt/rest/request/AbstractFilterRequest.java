/*
 * Subclasses bind their own filter fields and call fillPaging on a fresh filter before setting
 * them, so sorting and paging are copied the same way for every filter type.
 */
package com.garravan.irt.rest.request;

import com.garravan.irt.common.dto.filter.AbstractFilter;
import com.garravan.irt.common.dto.filter.SortEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sorting and paging part of the page filter requests sent by the web UI.
 */
@Getter
@Setter
@ToString
public abstract class AbstractFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    protected <T extends AbstractFilter> T fillPaging(T filter) {
        // The list is copied so the filter never shares the request's list, and a missing sort
        // list becomes an empty list instead of null.
        filter.setSortEntities(sortEntities != null ? new ArrayList<>(sortEntities) : new ArrayList<>());
        filter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        filter.setCountOfSkippedObjects(countOfSkippedObjects);
        return filter;
    }

}
