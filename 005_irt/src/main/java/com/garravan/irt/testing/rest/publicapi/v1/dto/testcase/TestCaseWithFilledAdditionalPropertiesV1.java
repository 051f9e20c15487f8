/*
 * Test case view with run statistics added, filled by
 * testCaseToTestCaseWithFilledAdditionalPropertiesV1.
 */
package com.garravan.irt.testing.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Setter
@ToString
public class TestCaseWithFilledAdditionalPropertiesV1 extends TestCaseV1 {

    /**
     * These are primitive ints, so a counter that is never set reads 0 rather than null.
     */
    int receivedInboundCount;
    int receivedOutboundCount;
    int testRunsCount;
    TestRunStatus lastTestRunStatus;
    int lastTestRunDuration;
}
