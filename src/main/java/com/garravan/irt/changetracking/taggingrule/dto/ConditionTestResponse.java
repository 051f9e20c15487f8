/*
 * Holds the outcome of a condition test: how long it took, whether the condition matched, and an
 * error message if there was one.
 */
package com.garravan.irt.changetracking.taggingrule.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class ConditionTestResponse {
    private long duration;
    private boolean matchFound;
    private String errorMessage;
}
