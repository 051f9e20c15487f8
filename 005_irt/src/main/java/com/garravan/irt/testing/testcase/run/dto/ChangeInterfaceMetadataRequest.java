/*
 * Carries the ids of two test run results and a flag for extending the change to similar messages.
 */
package com.garravan.irt.testing.testcase.run.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ChangeInterfaceMetadataRequest {

    private String manuallyMappedTestRunResultId;

    private String unexpectedTestRunResultId;

    private boolean applyChangesToAllSimilarMessages;

}
