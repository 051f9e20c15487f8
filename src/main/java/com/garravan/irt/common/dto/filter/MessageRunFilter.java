/*
 * Filters the message runs of one test run by its id, sortable by run status or sending date; it
 * has no text fields and so no wrapParams step.
 */
package com.garravan.irt.common.dto.filter;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MessageRunFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList("RUN_STATUS", "SENDING_DATE");

    private String testRunId;

    public MessageRunFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }
}
