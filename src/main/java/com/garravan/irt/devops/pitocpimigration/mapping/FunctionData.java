/*
 * Holds one function of a function library as a mutable bean filled through setters.
 * FunctionMappingData keeps these in a list and maps each functionKey to its functionName in list
 * order. The body is left out of toString.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One user-defined function of a PI function library, with its Groovy signature.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "functionBody")
public class FunctionData {

    /** Key the message mapping uses to call the function (the brick's fname). */
    private String functionKey;
    private String functionName;
    private String functionDescription;
    /** PI execution type: "0" single values, "1" all values of context, "2" all values of queue. */
    private String functionReturnType;
    /**
     * Starts as an empty list rather than null, so callers can add names without a null check.
     */
    private List<String> argumentNames = new ArrayList<>();
    private String functionSignature;
    private String functionBody;
}
