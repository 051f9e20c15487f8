/*
 * Loads testing template runs, called test suite runs in messages, for an organization and
 * attaches the test runs and testing templates that belong to them. Single-run lookups throw
 * IllegalArgumentException when the run is absent, except the latest-run lookup, which returns
 * null. The list search widens its date range to whole days, then fetches the test runs and the
 * templates for all matched runs in one query each and joins them in memory by id. A separate
 * query returns the ids of unfinished test runs for a set of suite runs.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.initialization.TestRunModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class TestingTemplateRunSearchService {

    private final TestRunDao testRunDao;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestRunModelInitializationService testRunModelInitializationService;
    private final TestingTemplateDao testingTemplateDao;

    /**
     * Reuses the organization-scoped lookup, so a missing run throws before the template is read.
     * The template itself is fetched by id without an organization filter, and test runs are not
     * attached.
     */
    public TestingTemplateRun getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId(String testingTemplateRunId, String organizationId) {
        log.debug("#getTestingTemplateRunWithTestingTemplateById(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = getTestingTemplateRunByIdAndOrganizationId(testingTemplateRunId, organizationId);

        TestingTemplate testingTemplate = testingTemplateDao.getById(testingTemplateRun.getTestingTemplateId());
        testingTemplateRun.setTestingTemplate(testingTemplate);

        return testingTemplateRun;
    }

    public TestingTemplateRun getTestingTemplateRunByIdAndOrganizationId(String testingTemplateRunId, String organizationId) {
        log.debug("#getTestingTemplateRunByIdAndOrganizationId(String testingTemplateRunId, String organizationId): {}, {}", testingTemplateRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingTemplateRunId, organizationId);
        if (testingTemplateRun == null) {
            throw new IllegalArgumentException(String.format("Test Suite Run with id %s not found", testingTemplateRunId));
        }
        return testingTemplateRun;
    }

    /**
     * Returns null when the template has no run. Otherwise attaches every test run of the latest
     * run, and initializes their integration objects only when initializeTestObjects is true.
     * batchMode applies to both queries.
     */
    public TestingTemplateRun getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean initializeTestObjects, boolean batchMode) {
        log.debug("#getLastTestingTemplateRunByTestingTemplateId(String testingTemplateId, String organizationId, boolean batchMode): {}, {}, {}, {}", testingTemplateId, organizationId, batchMode, initializeTestObjects);
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.selectLastTestingTemplateRun(testingTemplateId, organizationId, batchMode);
        if (testingTemplateRun == null) {
            return null;
        }

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));

        testingTemplateRun.setTestRuns(testRunDao.searchByCriteria(testRunSearchCriteria, batchMode));
        if (initializeTestObjects) {
            testRunModelInitializationService.initTestIntegrationObjects(testingTemplateRun.getTestRuns(), organizationId);
            testRunModelInitializationService.initSenderIntegrationObjectIfRequired(testingTemplateRun.getTestRuns(), organizationId);
        }
        return testingTemplateRun;
    }

    /**
     * Like getTestingTemplateRunWithTestingTemplateByIdAndOrganizationId, but also attaches the
     * test runs and reads the template scoped to organizationId. The test runs' integration
     * objects are not initialized here.
     */
    public TestingTemplateRun getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId) {
        log.debug("#getTestingSuiteRunByTestingSuiteRunId(String testingSuiteRunId, String organizationId): {}, {}", testingSuiteRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunDao.getByIdAndOrganizationId(testingSuiteRunId, organizationId);
        if (testingTemplateRun == null) {
            throw new IllegalArgumentException(String.format("Test suite run with id '%s' wasn't found!", testingSuiteRunId));
        }
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(Collections.singletonList(testingTemplateRun.getId()));
        testingTemplateRun.setTestRuns(testRunDao.searchByCriteria(testRunSearchCriteria, false));
        testingTemplateRun.setTestingTemplate(testingTemplateDao.getByIdAndOrganizationId(testingTemplateRun.getTestingTemplateId(), organizationId));
        return testingTemplateRun;
    }

    public List<TestingTemplateRun> getTestingTemplateRuns(TestingTemplateRunSearchCriteria searchCriteria, boolean initTestRuns) {
        log.debug("#getTestingTemplateRuns(TestingTemplateRunSearchCriteria searchCriteria, boolean initTestRuns): {}, {}", searchCriteria, initTestRuns);
        // Applies the same whole-day widening as TestRunSearchService, only when both dates are
        // set, and writes the result back into the caller's criteria. A start at 14:30 becomes
        // 00:00:00.000 and an end at 09:10 becomes 23:59:59.999 of their days.
        if (searchCriteria.getStartDate() != null && searchCriteria.getEndDate() != null) {
            Date startDate = searchCriteria.getStartDate();
            Date endDate = searchCriteria.getEndDate();
            startDate = DateUtils.setHours(startDate, 0);
            startDate = DateUtils.setMinutes(startDate, 0);
            startDate = DateUtils.setSeconds(startDate, 0);
            startDate = DateUtils.setMilliseconds(startDate, 0);
            endDate = DateUtils.setHours(endDate, 23);
            endDate = DateUtils.setMinutes(endDate, 59);
            endDate = DateUtils.setSeconds(endDate, 59);
            endDate = DateUtils.setMilliseconds(endDate, 999);
            searchCriteria.setStartDate(startDate);
            searchCriteria.setEndDate(endDate);
        }
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunDao.searchByCriteria(searchCriteria, false);
        // Test runs for all matched runs come from one query and are grouped by
        // testingTemplateRunId, so ten template runs cost one test-run query rather than ten. A
        // run with no test runs gets null, not an empty list. When initTestRuns is false, or
        // nothing matched, test runs are left unset.
        if (initTestRuns && CollectionUtils.isNotEmpty(testingTemplateRuns)) {
            List<String> testingTemplateRunIds = Utils.getValuesList(testingTemplateRuns, TestingTemplateRun::getId);
            TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(searchCriteria.getOrganizationId());
            testRunSearchCriteria.setTestingTemplateRunIds(testingTemplateRunIds);
            List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, false);
            Map<String, List<TestRun>> testingTemplateRunIdToTestRunListMap = Utils.buildMultiValueMapFromList(testRuns, TestRun::getTestingTemplateRunId, TestRun::getSelf);
            for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
                testingTemplateRun.setTestRuns(testingTemplateRunIdToTestRunListMap.getOrDefault(testingTemplateRun.getId(), null));
            }
        }
        // Distinct template ids are collected so each template is read once, even when many runs
        // share it.
        Set<String> testSuiteIds = new HashSet<>();
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            testSuiteIds.add(testingTemplateRun.getTestingTemplateId());
        }
        // With no matched runs, the template search still runs, with an empty id list.
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(searchCriteria.getOrganizationId());
        testingTemplateSearchCriteria.setTestingTemplateIds(new ArrayList<>(testSuiteIds));
        Map<String, TestingTemplate> idToTestSuiteMap = Utils.buildIdToObjectMap(testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false), TestingTemplate::getId);
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            // A run whose template was not returned by the search gets null.
            testingTemplateRun.setTestingTemplate(idToTestSuiteMap.getOrDefault(testingTemplateRun.getTestingTemplateId(), null));
        }
        return testingTemplateRuns;
    }

    /**
     * Selects only test runs in status UNFINISHED, matched by the enum name as text, within the
     * given suite runs. The ids pass through a set, so duplicates are dropped and the list follows
     * the set's order rather than the query's.
     */
    public List<String> getUnfinishedTestRunIds(String organizationId, Set<String> testSuiteRunIds) {
        log.debug("#getAgentsToTestMessageGroupDataListMap(String organizationId, List<String> testSuiteRunIds): {}, {}", organizationId, testSuiteRunIds);
        boolean batchMode = false;
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestingTemplateRunIds(new ArrayList<>(testSuiteRunIds));
        testRunSearchCriteria.setStatus(TestRunStatus.UNFINISHED.name());
        Set<String> testRunIds = Utils.getValuesSet(testRunDao.searchByCriteria(testRunSearchCriteria, false), TestRun::getId);
        return new ArrayList<>(testRunIds);
    }
}
