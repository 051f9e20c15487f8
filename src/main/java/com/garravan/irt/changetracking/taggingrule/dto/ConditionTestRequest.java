/*
 * Carries a condition expression, the evaluator type that interprets it and the payload to test it
 * against; all three must be set to pass validateConditionTestRequest.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import com.garravan.commons.fileevaluator.enumeration.EvaluatorType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One condition with the payload it is tested against.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ConditionTestRequest {
    private EvaluatorType evaluatorType;
    private String expression;
    /**
     * Kept out of toString so the payload text doesn't appear in logged requests.
     */
    @ToString.Exclude
    private String testPayload;
}
