/*
 * Plain Lombok bean with generated getters, setters and toString; both results stay null until a
 * caller sets them.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.irt.common.model.groovyide.ScriptTestCaseRunResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Two script run results to compare: the expected one and the one just produced.
 */
@Getter
@Setter
@ToString
public class ComparisonRequest {

    private ScriptTestCaseRunResult expectedResult;
    private ScriptTestCaseRunResult actualResult;
}
