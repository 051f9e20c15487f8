/*
 * Request naming one test run plus lists of item and message-property ignore expressions, with
 * validate() checking them.
 */
package com.garravan.irt.testing.testcase.run.dto;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IgnoreItemsRequest {

    private String testRunId;

    private List<String> ignoreItemExpressions;

    private List<String> ignoreMessagePropertyExpressions;

    /**
     * Replaces Lombok's getter for this field: a null list becomes a stored empty mutable list, so
     * callers and validate() never see null.
     */
    public List<String> getIgnoreItemExpressions() {
        if (ignoreItemExpressions == null) {
            ignoreItemExpressions = new ArrayList<>();
        }
        return ignoreItemExpressions;
    }

    public List<String> getIgnoreMessagePropertyExpressions() {
        if (ignoreMessagePropertyExpressions == null) {
            ignoreMessagePropertyExpressions = new ArrayList<>();
        }
        return ignoreMessagePropertyExpressions;
    }

    /**
     * Fails unless the test run id is non-blank and at least one list is non-empty. For example,
     * an empty item list with one property expression passes. Going through the getters makes null
     * lists count as empty.
     */
    public void validate() {
        Validator.requestValidator(false)
            .requireStringIsNotBlank(testRunId, "Test run id must be not blank")
            .requireConditionIsMet(
                () ->(
                    !getIgnoreItemExpressions().isEmpty() || !getIgnoreMessagePropertyExpressions().isEmpty()
                ),
                "At least one ignore item expression or ignore message property expression must be defined!"
            );
    }

}
