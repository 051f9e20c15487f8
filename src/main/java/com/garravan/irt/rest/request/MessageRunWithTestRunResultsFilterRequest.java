/*
 * Converts paging plus the test run id into a MessageRunWithTestRunResultsFilter for the caller's
 * organization.
 */
package com.garravan.irt.rest.request;

import com.garravan.irt.common.dto.filter.MessageRunWithTestRunResultsFilter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MessageRunWithTestRunResultsFilterRequest extends AbstractFilterRequest {

    private String testRunId;

    public MessageRunWithTestRunResultsFilter toMessageRunWithTestRunResultsFilter(String organizationId) {
        // fillPaging returns the same filter instance it was given, so the typed result can be
        // used directly.
        MessageRunWithTestRunResultsFilter filter = fillPaging(new MessageRunWithTestRunResultsFilter(organizationId));
        filter.setTestRunId(testRunId);
        return filter;
    }

}
