/*
 * Holds a test-run filter result; the count is set on its own rather than computed from the list.
 */
package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.TestRun;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GetTestRunsByFilterResponse {

    private int totalCountOfTestRuns;

    private List<TestRun> testRuns;
}
