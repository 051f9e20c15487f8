/*
 * Immutable pair of a matched message and its index in the list it was found in.
 */
package com.garravan.irt.testing.testcase.dto.mock;

import com.garravan.irt.common.model.Message;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class MatchedMessage {

    private final Message message;

    private final int indexInTheList;
}
