/*
 * Request to link a list of test case ids to one landscape id, with a getter that never returns
 * null and a validate() check.
 */
package com.garravan.irt.testing.testcase.dto;

import com.garravan.irt.common.util.Validator;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateLandscapeLinkForTestCasesRequest {

    private List<String> testCaseIds;
    private String landscapeId;

    /**
     * Replaces the Lombok getter: a null list is swapped for a new empty ArrayList and stored, so
     * ids added to the returned list stay in this request.
     */
    public List<String> getTestCaseIds() {
        if (testCaseIds == null) {
            testCaseIds = new ArrayList<>();
        }

        return testCaseIds;
    }

    public void validate() {
        // Reads the field, not the getter, so a list that was never set reaches the validator as
        // null rather than empty.
        Validator.requestValidator(false)
            .requireCollectionIsNotEmpty(testCaseIds, "Test case ids must be not empty");
    }
}
