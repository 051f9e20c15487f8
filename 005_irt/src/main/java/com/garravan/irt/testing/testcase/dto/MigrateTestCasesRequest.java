/*
 * Mutable request naming the test cases to migrate, the target integration object and test suite,
 * and a map from PI message interface key to iFlow element.
 */
package com.garravan.irt.testing.testcase.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrateTestCasesRequest {

    private String cpiIntegrationObjectId;

    private List<String> testCaseIds;

    private String testSuiteId;

    private String testSuiteTitle;

    private Map<String, IFlowElement> piMessageInterfaceKeyToIFlowElement;

    private boolean overrideRunStepsSelection;

    /**
     * Nested value type of the map above, pairing an iFlow element id with its technical name.
     */
    @Getter
    @Setter
    @ToString
    public static class IFlowElement {

        private String iflowElementId;

        private String iflowTechnicalName;
    }
}
