/*
 * Plain Lombok bean carrying one group id and the list of test case ids to copy.
 */
package com.garravan.irt.testing.testcase.message.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CopyMessagesRequest {

    private String groupId;
    private List<String> testCaseIds;

}
