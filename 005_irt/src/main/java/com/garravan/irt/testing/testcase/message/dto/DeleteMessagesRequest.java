/*
 * Plain Lombok bean holding a group id and a flag for also deleting related test run results;
 * equality compares both fields.
 */
package com.garravan.irt.testing.testcase.message.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class DeleteMessagesRequest {

    private String groupId;
    private boolean deleteRelatedTestRunResults;

}
