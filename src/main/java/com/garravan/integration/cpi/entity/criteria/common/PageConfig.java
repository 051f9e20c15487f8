/*
 * Immutable paging settings read by MessageProcessingLogClient; the two factory methods differ
 * only in whether $inlinecount=allpages is added.
 */
package com.garravan.integration.cpi.entity.criteria.common;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * OData paging: $top, $skip and whether the total count is asked for ($inlinecount=allpages).
 */
@Getter
@ToString
@AllArgsConstructor
public class PageConfig implements Serializable {

    private final int top;
    private final int skip;
    private final boolean inlineCountAllPages;

    public static PageConfig create(int top, int skip) {
        // Without the inline count no server total is asked for, so PageResult.totalCount falls
        // back to the size of the page.
        return new PageConfig(top, skip, false);
    }

    public static PageConfig createWithInlineCountAllPages(int top, int skip) {
        return new PageConfig(top, skip, true);
    }
}
