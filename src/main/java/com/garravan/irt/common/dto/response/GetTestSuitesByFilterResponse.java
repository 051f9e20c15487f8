/*
 * One result page of test suites; the count is a boxed Integer so that an absent count can be told
 * apart from a real zero.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestingTemplate;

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
public class GetTestSuitesByFilterResponse {

    /**
     * Null when the count was not asked for.
     */
    private Integer totalCountOfTestSuites;

    private List<TestingTemplate> testSuites;
}
