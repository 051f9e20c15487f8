/*
 * Holds the filters for a test case search within one organization: a title; lists of agent
 * object, test case and agent system ids; and a confidential-data flag. It can be made with the
 * one-argument constructor and setters, or with the full constructor. copyTestCaseSearchCriteria
 * clones all five fields onto a new instance.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;
    private List<String> agentObjectIds;
    private List<String> testCaseIds;
    private List<String> agentSystemIds;
    /**
     * A boxed Boolean, so null stays distinct from false.
     */
    private Boolean hasConfidentialData;

    public TestCaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public TestCaseSearchCriteria(
            String organizationId,
            String title,
            List<String> agentObjectIds,
            List<String> testCaseIds,
            List<String> agentSystemIds,
            Boolean hasConfidentialData
    ) {
        super(organizationId);
        this.title = title;
        this.agentObjectIds = agentObjectIds;
        this.testCaseIds = testCaseIds;
        this.agentSystemIds = agentSystemIds;
        this.hasConfidentialData = hasConfidentialData;
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static TestCaseSearchCriteria copyTestCaseSearchCriteria(TestCaseSearchCriteria oldTestCaseSearchCriteria) {
        // The flag is read through getHasConfidentialData, Lombok's getter name for a boxed
        // Boolean field. A new field needs its own line here, or the copy leaves it null.
        TestCaseSearchCriteria newTestCaseSearchCriteria = new TestCaseSearchCriteria(oldTestCaseSearchCriteria.getOrganizationId());
        newTestCaseSearchCriteria.setTitle(oldTestCaseSearchCriteria.getTitle());
        newTestCaseSearchCriteria.setAgentObjectIds(oldTestCaseSearchCriteria.getAgentObjectIds());
        newTestCaseSearchCriteria.setTestCaseIds(oldTestCaseSearchCriteria.getTestCaseIds());
        newTestCaseSearchCriteria.setAgentSystemIds(oldTestCaseSearchCriteria.getAgentSystemIds());
        newTestCaseSearchCriteria.setHasConfidentialData(oldTestCaseSearchCriteria.getHasConfidentialData());
        return newTestCaseSearchCriteria;
    }
}
