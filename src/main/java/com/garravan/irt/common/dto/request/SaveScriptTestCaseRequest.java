/*
 * Bundles the test case name, its tracked object group, the run request as it was entered and the
 * expected run result.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.ide.ScriptTestingRequest;
import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Saves a script run of the IDE, with its input and expected result, as a named test case of the
 * script.
 */
@Getter
@Setter
@ToString
public class SaveScriptTestCaseRequest {

    private String name;
    private String trackedObjectGroupId;
    private ScriptTestingRequest scriptTestingRequest;
    /**
     * Same type as ComparisonRequest.expectedResult, so a saved expectation can be placed there
     * directly when checking a new run.
     */
    private ScriptTestCaseRunResult expectedResult;
}
