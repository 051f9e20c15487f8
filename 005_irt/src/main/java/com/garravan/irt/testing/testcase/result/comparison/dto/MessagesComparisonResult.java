/*
 * Mutable outcome of a message comparison: a success flag plus an error message, built through the
 * constructor in that field order.
 */
package com.garravan.irt.testing.testcase.result.comparison.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter(AccessLevel.PUBLIC)
@Getter(AccessLevel.PUBLIC)
@AllArgsConstructor
@ToString
public class MessagesComparisonResult {

    private boolean comparedSuccessfully;

    private String errorMessage;

}
