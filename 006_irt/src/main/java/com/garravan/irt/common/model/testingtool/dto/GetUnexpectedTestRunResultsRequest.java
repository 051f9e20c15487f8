/*
 * Names a test run and a group; built empty, then filled through setters.
 */
package com.garravan.irt.common.model.testingtool.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetUnexpectedTestRunResultsRequest {

    private String testRunId;
    private String groupId;
}
