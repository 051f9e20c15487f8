/*
 * Filters the testing template runs of one organization by template ids, run ids and a startDate
 * to endDate range held as java.util.Date. copyTestingTemplateRunSearchCriteria builds a new
 * instance with the same organization id and hands each field across through the setters.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestingTemplateRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateIds;
    private List<String> testingTemplateRunIds;
    private Date startDate;
    private Date endDate;

    public TestingTemplateRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Shallow copy: lists and dates are shared with the original, so callers replace a list
     * on the copy through its setter rather than changing it in place.
     */
    public static TestingTemplateRunSearchCriteria copyTestingTemplateRunSearchCriteria(TestingTemplateRunSearchCriteria oldTestingTemplateRunSearchCriteria) {
        // All four fields are copied; a field added to the class needs a line here too, or the
        // copy leaves it null.
        TestingTemplateRunSearchCriteria newTestingTemplateRunSearchCriteria = new TestingTemplateRunSearchCriteria(oldTestingTemplateRunSearchCriteria.getOrganizationId());
        newTestingTemplateRunSearchCriteria.setTestingTemplateIds(oldTestingTemplateRunSearchCriteria.getTestingTemplateIds());
        newTestingTemplateRunSearchCriteria.setTestingTemplateRunIds(oldTestingTemplateRunSearchCriteria.getTestingTemplateRunIds());
        newTestingTemplateRunSearchCriteria.setStartDate(oldTestingTemplateRunSearchCriteria.getStartDate());
        newTestingTemplateRunSearchCriteria.setEndDate(oldTestingTemplateRunSearchCriteria.getEndDate());
        return newTestingTemplateRunSearchCriteria;
    }
}
