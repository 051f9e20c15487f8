/*
 * Resolves the test suite (a TestingTemplate) that new test cases are attached to, always within
 * one organization. createOrGetTestingTemplate either loads an existing suite by id, or, when no
 * id is given, checks the organization's existing suites for the same title and then hands off to
 * createTestingTemplate. That method fills in creator, creation time and the scheduled flag,
 * persists the suite and records a single CREATED audit entry linked to it.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TestingTemplateProcessor {

    private final PropertyDao propertyDao;
    private final TestingTemplateDao testingTemplateDao;
    private final AuditService auditService;

    public TestingTemplate createOrGetTestingTemplate(String id, String title, String currentUserName, String organizationId) {
        log.debug("#createOrGetTestingTemplate(String id, String title, String currentUserName, String organizationId): " +
            "{}, {}, {}, {}", id, title, currentUserName, organizationId);
        TestingTemplate testingTemplate;
        // A non-null id takes priority and the title argument is then ignored. The lookup is
        // filtered by organizationId as well, and a null result turns into an ApplicationException
        // instead of a new suite.
        if (id != null) {
            testingTemplate = testingTemplateDao.getByIdAndOrganizationId(id, organizationId);
            if (testingTemplate == null) {
                throw new ApplicationException(String.format("Test suite with id '%s' wasn't found!", id));
            }
        } else {
            TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
            List<TestingTemplate> existedTestingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria);
            // Existing suites of the organization are indexed by title, so the duplicate check
            // below is a single key lookup instead of a scan over the list.
            Map<String, TestingTemplate> titleToTestingTemplateMap = Utils.buildIdToObjectMap(existedTestingTemplates, TestingTemplate::getTitle);

            // A title that already exists is refused rather than quietly reused, so a caller that
            // wants the existing suite must pass its id.
            if (titleToTestingTemplateMap.containsKey(title)) {
                throw new ApplicationException(String.format("Test suite with title '%s' already exists! Select it and try again.", title));
            }

            testingTemplate = createTestingTemplate(
                title, currentUserName, organizationId
            );
        }
        return testingTemplate;
    }

    /**
     * Builds, stores and audits a new suite. It makes no duplicate-title check of its own, so
     * calling it directly skips the check done in createOrGetTestingTemplate.
     */
    public TestingTemplate createTestingTemplate(String title, String currentUserName, String organizationId) {
        TestingTemplate testingTemplate = new TestingTemplate();
        testingTemplate.setOrganizationId(organizationId);
        testingTemplate.setTitle(title);
        testingTemplate.setCreationDate(new Date());
        testingTemplate.setCreatedBy(currentUserName);
        Property scheduledTemplateProperty = propertyDao.getByOrganizationIdAndName(
            organizationId, "isScheduleTemplates"
        );
        // Boolean.parseBoolean gives true only for the text "true" in any letter case; values such
        // as "yes", "1" or a null value give false. With no property row at all, setScheduled is
        // not called and the flag keeps the new TestingTemplate's default.
        if (scheduledTemplateProperty != null) {
            testingTemplate.setScheduled(Boolean.parseBoolean(scheduledTemplateProperty.getValue()));
        }
        testingTemplateDao.insert(testingTemplate);

        // The audit entry is built after the insert and linked to the same template object, then
        // saved as a one-element batch.
        AuditEntry testingTemplateAuditEntry = AuditService.objectLifecycleAuditEntry(
            currentUserName, EventName.CREATED,
            "Test Suite was created", organizationId
        );
        AuditService.addTestingTemplateLinkToAuditEntry(testingTemplateAuditEntry, testingTemplate);
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testingTemplateAuditEntry));
        return testingTemplate;
    }
}
