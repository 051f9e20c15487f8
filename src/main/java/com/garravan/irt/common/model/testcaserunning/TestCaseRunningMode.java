/*
 * Modes for running a test case; normal data is the only one.
 */
package com.garravan.irt.common.model.testcaserunning;

public enum TestCaseRunningMode {
    RUN_WITH_NORMAL_DATA
}
