/*
 * Filters the test runs of one organization by id lists, a status string, a test case type and a
 * startDate to endDate range. Every field starts null and is filled through its setter.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;
    private List<String> testCaseIds;
    private List<String> testingTemplateRunIds;
    private String status;
    private TestCaseType testCaseType;
    private Date startDate;
    private Date endDate;

    public TestRunSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
