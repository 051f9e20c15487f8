/*
 * Holds a test-case filter result as an int count and a list; reordering the fields would swap the
 * all-args constructor parameters.
 */
package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.TestCase;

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
public class GetTestCasesByFilterResponse {

    private int totalCountOfTestCases;

    private List<TestCase> testCases;
}
