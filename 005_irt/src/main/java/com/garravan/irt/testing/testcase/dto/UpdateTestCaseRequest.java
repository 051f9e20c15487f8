/*
 * Request to update a test case from a test run and chosen result ids, optionally deleting all old
 * messages.
 */
package com.garravan.irt.testing.testcase.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateTestCaseRequest {

    private String testRunId;
    private List<String> testRunResultIds;

    private boolean deleteAllOldMessages;

}
