/*
 * Request naming test cases together with an integer count of messages to keep.
 */
package com.garravan.irt.testing.testcase.run.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrimTestCasesRequest {

    private List<String> testCaseIds;

    private int countOfKeptMessages;
}
