/*
 * Primitive status defaults to false, so a response built with the no-argument constructor reports
 * failure until status is set.
 */
package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of applying a rule to its test XML: the notification subject and message, or the error.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class RuleEvaluationResponse {

    private boolean status;
    private String subject;
    private String message;
    private String errorMessage;
}
