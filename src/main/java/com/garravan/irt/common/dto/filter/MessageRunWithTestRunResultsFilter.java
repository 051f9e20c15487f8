/*
 * Adds no fields; callSuper makes toString include MessageRunFilter's own toString, which lists
 * testRunId.
 */
package com.garravan.irt.common.dto.filter;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Same filter as {@link MessageRunFilter}; the query also returns the test run results of each
 * message run.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageRunWithTestRunResultsFilter extends MessageRunFilter {

    public MessageRunWithTestRunResultsFilter(String organizationId) {
        super(organizationId);
    }
}
