/*
 * Pairs a list of message runs with an integer total count; Lombok supplies an empty constructor
 * and an all-fields constructor.
 */
package com.garravan.irt.testing.testcase.run.dto;

import com.garravan.irt.common.model.MessageRun;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class GetMessageRunsByFilterResponse {

    private int totalCountOfMessageRuns;

    private List<MessageRun> messageRuns;

}
