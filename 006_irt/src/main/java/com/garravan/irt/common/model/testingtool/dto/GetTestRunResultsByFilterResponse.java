/*
 * Holds a test-run-result filter result as a count and a list.
 */
package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.TestRunResult;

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
public class GetTestRunResultsByFilterResponse {

    /**
     * A primitive int, so a no-args instance reports zero while the list is still null.
     */
    private int totalCountOfTestRunResults;

    private List<TestRunResult> testRunResults;
}
