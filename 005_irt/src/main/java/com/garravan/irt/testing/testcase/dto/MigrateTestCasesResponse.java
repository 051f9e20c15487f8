/*
 * Response holding a single value, the test suite id, with Lombok accessors.
 */
package com.garravan.irt.testing.testcase.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrateTestCasesResponse {

    private String testSuiteId;
}
