/*
 * Has the same shape as the plain message-run response, but its count field holds a number of test
 * run results rather than message runs.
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
public class GetMessageRunsWithTestRunResultsByFilterResponse {

    private int totalCountOfTestRunResults;

    private List<MessageRun> messageRuns;

}
