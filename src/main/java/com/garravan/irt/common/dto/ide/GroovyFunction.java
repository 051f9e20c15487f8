/*
 * Mutable bean pairing a function name with one of two usage kinds; the generated no-argument
 * constructor leaves both fields null, and the all-arguments one sets them in declaration order.
 */
package com.garravan.irt.common.dto.ide;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A function found in a Groovy script and how it can be used.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GroovyFunction {

    private String name;
    private FunctionType functionType;

    public enum FunctionType {
        GROOVY_SCRIPT_STEP,
        USE_IN_MESSAGE_MAPPING
    }
}
