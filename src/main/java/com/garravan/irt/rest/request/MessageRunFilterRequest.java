/*
 * Test-run message filter: converts paging plus the test run id into a MessageRunFilter for the
 * caller's organization, passing a null testRunId through unchanged.
 */
package com.garravan.irt.rest.request;

import com.garravan.irt.common.dto.filter.MessageRunFilter;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MessageRunFilterRequest extends AbstractFilterRequest {

    private String testRunId;

    public MessageRunFilter toMessageRunFilter(String organizationId) {
        MessageRunFilter filter = fillPaging(new MessageRunFilter(organizationId));
        filter.setTestRunId(testRunId);
        return filter;
    }

}
