/*
 * Carries the conditions of a testing template search within one organization, built through the
 * one-argument constructor plus setters, through builder(organizationId), or by copying an
 * existing instance. Every path hands the organization id to the superclass constructor, so each
 * instance is scoped to an organization. The other fields are plain values read through the
 * generated getters. Reference-typed fields may stay null, while the two primitive flags default
 * to false whenever nothing sets them.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestingTemplateSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;
    private Boolean scheduled;
    private List<String> testingTemplateIds;
    private List<String> testCaseIdsFilter;
    /**
     * Primitive flags: a builder chain that omits them, or the one-argument constructor, leaves
     * them false.
     */
    private boolean ignoreTestCases;
    private boolean onlyNonTicketRelatedTestingTemplates;

    public TestingTemplateSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates the static hiddenBuilder() and a toBuilder() that starts a builder from the
     * current values; the public builder(String) below wraps hiddenBuilder so the usual entry
     * point already carries the organization id.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TestingTemplateSearchCriteria(
            String organizationId,
            String title,
            Boolean scheduled,
            List<String> testingTemplateIds,
            List<String> testCaseIdsFilter,
            boolean ignoreTestCases,
            boolean onlyNonTicketRelatedTestingTemplates
    ) {
        super(organizationId);
        this.title = title;
        this.scheduled = scheduled;
        this.testingTemplateIds = testingTemplateIds;
        this.testCaseIdsFilter = testCaseIdsFilter;
        this.ignoreTestCases = ignoreTestCases;
        this.onlyNonTicketRelatedTestingTemplates = onlyNonTicketRelatedTestingTemplates;
    }

    /**
     * Builder entry point that always starts with the mandatory organization id.
     */
    public static TestingTemplateSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static TestingTemplateSearchCriteria copyTestingTemplateSearchCriteria(TestingTemplateSearchCriteria oldTestingTemplateSearchCriteria) {
        // Only the organization id reaches the new object through the constructor; every other
        // value follows through a setter, reference for reference.
        TestingTemplateSearchCriteria newTestingTemplateSearchCriteria = new TestingTemplateSearchCriteria(oldTestingTemplateSearchCriteria.getOrganizationId());
        newTestingTemplateSearchCriteria.setTitle(oldTestingTemplateSearchCriteria.getTitle());
        newTestingTemplateSearchCriteria.setScheduled(oldTestingTemplateSearchCriteria.getScheduled());
        newTestingTemplateSearchCriteria.setTestingTemplateIds(oldTestingTemplateSearchCriteria.getTestingTemplateIds());
        newTestingTemplateSearchCriteria.setTestCaseIdsFilter(oldTestingTemplateSearchCriteria.getTestCaseIdsFilter());
        newTestingTemplateSearchCriteria.setIgnoreTestCases(oldTestingTemplateSearchCriteria.isIgnoreTestCases());
        newTestingTemplateSearchCriteria.setOnlyNonTicketRelatedTestingTemplates(oldTestingTemplateSearchCriteria.isOnlyNonTicketRelatedTestingTemplates());
        return newTestingTemplateSearchCriteria;
    }
}
