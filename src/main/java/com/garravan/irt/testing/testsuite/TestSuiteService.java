/*
 * Manages test suites for one organization and starts their runs. Every public entry resolves the
 * calling user first and scopes all lookups to that user's organization; scheduled runs instead
 * use a fixed system user name. A run takes each requested suite in turn and picks its test case
 * ids, either from the request or from the stored links. It may resolve alternative test objects
 * from run-on criteria, lets TestCaseRunner prepare the cases, and copies warnings and errors into
 * one shared result. Only suites with runnable cases and no fatal error reach
 * TestingTemplateRunner. Create, delete, attach and detach run in transactions and change suites
 * and their test case links.
 */
package com.garravan.irt.testing.testsuite;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.ScenarioMappingSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.api.testcase.run.dto.RunOnCriteria;
import com.garravan.irt.testing.api.testsuite.TestSuiteServiceApi;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesRequest;
import com.garravan.irt.testing.api.testsuite.dto.RunTestSuitesResult;
import com.garravan.irt.testing.testcase.run.TestCaseRunner;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.testing.testsuite.run.TestingTemplateRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Test suites (testing templates): creation, deletion, test case links and runs. Each suite run
 * loads and prepares its test cases, then {@link TestingTemplateRunner} records the suite run and
 * starts the test runs.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestSuiteService implements TestSuiteServiceApi {

    /**
     * Recorded as the user name for runs started by runTestingTemplatesBySystemUser, where there
     * is no real user.
     */
    static final String SYSTEM_USER_NAME = "System";

    private final TestingTemplateDao testingTemplateDao;
    private final TestCaseDao testCaseDao;
    private final UserSearchService userSearchService;
    private final AgentSearchService agentSearchService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final ScenarioMappingSearchService scenarioMappingSearchService;
    private final TestCaseRunner testCaseRunner;
    private final TestingTemplateRunner testingTemplateRunner;

    @Override
    public RunTestSuitesResult runTestingTemplates(RunTestSuitesRequest runTestSuitesRequest, String userId, boolean scheduled) {
        // An unknown user id throws an ApplicationException before any suite is looked at.
        AuthorizedUser user = resolveUser(userId);
        return runTestingTemplates(runTestSuitesRequest, user.getName(), user.getOrganizationId(), scheduled);
    }

    /**
     * Runs all scheduled test suites of the organization on their linked test objects.
     */
    public RunTestSuitesResult runTestingTemplatesBySystemUser(String organizationId) {
        TestingTemplateSearchCriteria searchCriteria = new TestingTemplateSearchCriteria(organizationId);
        // Only scheduled suites are selected, and their test cases are not loaded because only the
        // ids are read.
        searchCriteria.setScheduled(Boolean.TRUE);
        searchCriteria.setIgnoreTestCases(true);
        List<String> testingTemplateIds = testingTemplateDao.searchByCriteria(searchCriteria, false).stream()
            .map(TestingTemplate::getId)
            .toList();
        RunTestSuitesRequest runTestSuitesRequest = new RunTestSuitesRequest();
        runTestSuitesRequest.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));
        // scheduled is passed as true, so each suite is checked again for being scheduled inside
        // the shared loop.
        RunTestSuitesResult result = runTestingTemplates(runTestSuitesRequest, SYSTEM_USER_NAME, organizationId, true);
        // Errors are only logged here; the result still goes back to the caller with every
        // per-suite message.
        if (!result.getErrorMessages().isEmpty()) {
            log.warn("Scheduled test suites of organization {} ran with errors: {}", organizationId, result.getErrorMessages());
        }
        return result;
    }

    private RunTestSuitesResult runTestingTemplates(RunTestSuitesRequest request, String userName, String organizationId, boolean scheduled) {
        // One result collects the outcome of all suites. A null or empty id list returns it empty,
        // before the scenario mapping is loaded.
        RunTestSuitesResult result = new RunTestSuitesResult();
        if (CollectionUtils.isEmpty(request.getTestingTemplateIds())) {
            return result;
        }
        // The scenario mapping is loaded once and shared by every suite in this request.
        ScenarioMapping scenarioMapping = scenarioMappingSearchService.getScenarioMapping(organizationId, false);

        for (String testingTemplateId : request.getTestingTemplateIds()) {
            TestingTemplate testingTemplate = testingTemplateDao.getByIdAndOrganizationId(testingTemplateId, organizationId, false);
            // A suite that is missing, or unscheduled during a scheduled run, is listed as not
            // running with a message, and the loop moves on to the next id.
            if (testingTemplate == null || (scheduled && !testingTemplate.isScheduled())) {
                result.getNotRunningTemplateIds().add(testingTemplateId);
                result.getErrorMessages().add(testingTemplate == null
                    ? String.format("Test suite %s wasn't found", testingTemplateId)
                    : String.format("Test suite %s is not scheduled", testingTemplate.getTitle()));
                continue;
            }
            // Each suite is run in its own try, so a failure of one is recorded as not running
            // with its message and the remaining suites still run.
            try {
                runTestingTemplate(request, testingTemplate, userName, organizationId, scenarioMapping, result);
            } catch (Exception ex) {
                log.error("Test suite {} couldn't be run", testingTemplate.getTitle(), ex);
                result.getNotRunningTemplateIds().add(testingTemplateId);
                result.getErrorMessages().add(String.format("Test suite %s couldn't be run: %s", testingTemplate.getTitle(), ExceptionUtils.getMessage(ex)));
            }
        }
        return result;
    }

    private void runTestingTemplate(
        RunTestSuitesRequest request,
        TestingTemplate testingTemplate,
        String userName,
        String organizationId,
        ScenarioMapping scenarioMapping,
        RunTestSuitesResult result
    ) {
        // Ids given in the request for this suite replace the stored links. An empty list there is
        // used as is, so nothing is prepared and the suite ends up not running. Only a missing map
        // or entry falls back to the linked cases.
        List<String> testCaseIds = request.getTestingTemplateIdToTestCaseIds() != null && request.getTestingTemplateIdToTestCaseIds().get(testingTemplate.getId()) != null
            ? request.getTestingTemplateIdToTestCaseIds().get(testingTemplate.getId())
            : testCaseDao.selectTestCaseIdsByTestingTemplateIdAndOrganizationId(testingTemplate.getId(), organizationId);

        // The context carries the run options from the request and collects the preparation
        // outcome that the lines after prepareTestCaseRunning read.
        TestCaseRunningContext testCaseRunningContext = new TestCaseRunningContext(organizationId);
        testCaseRunningContext.setTestCaseType(request.getTestRunType());
        testCaseRunningContext.setLinkedTestingTemplate(testingTemplate);
        testCaseRunningContext.setActivateChangeList(request.isActivateChangeList());
        testCaseRunningContext.setUpdateChannelsWithPassword(request.isUpdateChannelsWithPassword());
        testCaseRunningContext.setIntegrationObjectIdsWithPassword(request.getIntegrationObjectIdsWithPassword());

        // A null criteria map or no entry for this suite gives null, which
        // resolveTestObjectsByRunOnCriteria also returns, so no object overrides are passed on.
        List<RunOnCriteria> runOnCriteriaList = request.getTestingTemplateIdToRunOnCriteriaList() == null
            ? null
            : request.getTestingTemplateIdToRunOnCriteriaList().get(testingTemplate.getId());
        Map<String, List<String>> testCaseIdToTestObjectIds = resolveTestObjectsByRunOnCriteria(testCaseIds, runOnCriteriaList, organizationId, result);

        testCaseRunner.prepareTestCaseRunning(testCaseRunningContext, testCaseIds, testCaseIdToTestObjectIds, true, false);

        // Not prepared means requested but not selected to run. Example: ids [a, b, c] with [a, c]
        // to run give [b] for this suite.
        List<String> notPreparedTestCaseIds = new ArrayList<>(testCaseIds);
        notPreparedTestCaseIds.removeAll(testCaseRunningContext.getTestCaseIdsWhichShouldBeRun());
        if (!notPreparedTestCaseIds.isEmpty()) {
            result.getTestingTemplateIdToNotPreparedTestCaseIdsMap().put(testingTemplate.getId(), notPreparedTestCaseIds);
        }
        // Warnings and errors of every suite go into the same result lists, so later suites add to
        // earlier ones.
        result.getTestCasePreparationWarnings().addAll(testCaseRunningContext.getWarningMessages());
        result.getErrorMessages().addAll(testCaseRunningContext.getErrorMessages());
        // The fatal flag is ORed in, so once one suite sets it the result keeps it for the whole
        // request.
        result.setFatalErrorExists(result.isFatalErrorExists() || testCaseRunningContext.isFatalErrorExists());

        // A fatal error, or nothing left to run, stops here: the suite is listed as not running
        // and no suite run is created.
        if (testCaseRunningContext.isFatalErrorExists() || testCaseRunningContext.getTestCaseIdsWhichShouldBeRun().isEmpty()) {
            result.getNotRunningTemplateIds().add(testingTemplate.getId());
            return;
        }

        // Only the left part of the returned pair, the created suite run id, is put into the
        // result.
        Pair<String, List<String>> testingTemplateRunIdToTestRunIds = testingTemplateRunner.runTestingTemplate(
            testCaseRunningContext, userName, scenarioMapping, organizationId
        );
        // Reaching this line is the only way a suite is counted as successfully running.
        result.getSuccessfullyRunningTemplateIds().add(testingTemplate.getId());
        result.getCreatedTestingTemplateRunIds().add(testingTemplateRunIdToTestRunIds.getLeft());
    }

    /**
     * For each test case, the objects on the requested test systems that correspond to its agent
     * object (same object hash). Returns null when there are no criteria, so the linked test objects
     * are used.
     */
    private Map<String, List<String>> resolveTestObjectsByRunOnCriteria(
        List<String> testCaseIds,
        List<RunOnCriteria> runOnCriteriaList,
        String organizationId,
        RunTestSuitesResult result
    ) {
        // Returns null when there are no criteria or no test cases, so no override map is built.
        // Example: criteria present but an empty id list gives null.
        if (CollectionUtils.isEmpty(runOnCriteriaList) || CollectionUtils.isEmpty(testCaseIds)) {
            return null;
        }
        List<Agent> testSystems = new ArrayList<>();
        for (RunOnCriteria runOnCriteria : runOnCriteriaList) {
            // Criteria without a test system id are skipped with a warning, and unknown systems
            // with an error; the other criteria still apply. If none resolve, every found test
            // case still gets an entry, an empty list.
            if (StringUtils.isBlank(runOnCriteria.getTestSystemId())) {
                result.getTestCasePreparationWarnings().add(String.format("Run criteria without test system id are skipped: %s", runOnCriteria));
                continue;
            }
            Agent testSystem = agentSearchService.getBySystemIdWithStubbedPassword(runOnCriteria.getTestSystemId(), organizationId);
            if (testSystem == null) {
                result.getErrorMessages().add(String.format("Test system %s wasn't found", runOnCriteria.getTestSystemId()));
                continue;
            }
            testSystems.add(testSystem);
        }

        // Test cases are loaded by id within the organization; ids that are not found simply get
        // no entry in the map.
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        Map<String, List<String>> testCaseIdToTestObjectIds = new HashMap<>();
        for (TestCase testCase : testCaseDao.searchByCriteria(testCaseSearchCriteria, false)) {
            // The agent object's hash is the key used to find the same object on each test system.
            IntegrationObject agentObject = integrationObjectSearchService.getIntegrationObjectById(testCase.getAgentObjectId(), organizationId, false, false);
            // The linked set drops ids found twice and keeps the order of the test systems.
            Set<String> testObjectIds = new LinkedHashSet<>();
            for (Agent testSystem : testSystems) {
                IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
                integrationObjectSearchCriteria.setAgentId(testSystem.getId());
                integrationObjectSearchCriteria.setIntegrationObjectHashes(List.of(agentObject.getHash()));
                integrationObjectSearchCriteria.setDeleted(Boolean.FALSE);
                List<IntegrationObject> testObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);
                // A system without a match adds a warning but does not stop the case; it keeps the
                // ids found on the other systems.
                if (testObjects.isEmpty()) {
                    result.getTestCasePreparationWarnings().add(String.format(
                        "Object %s of test case %s wasn't found on test system %s", agentObject.getTitle(), testCase.getTitle(), testSystem.getSystemId()
                    ));
                }
                testObjects.forEach(testObject -> testObjectIds.add(testObject.getId()));
            }
            testCaseIdToTestObjectIds.put(testCase.getId(), new ArrayList<>(testObjectIds));
        }
        return testCaseIdToTestObjectIds;
    }

    @Override
    @Transactional
    public void deleteTestingTemplates(List<String> testingTemplateIds, String userId) {
        AuthorizedUser user = resolveUser(userId);
        // Ids that do not belong to the user's organization, or do not exist, are dropped without
        // an error.
        List<String> ownTestingTemplateIds = testingTemplateIds.stream()
            .filter(id -> testingTemplateDao.getByIdAndOrganizationId(id, user.getOrganizationId(), false) != null)
            .toList();
        // Nothing is deleted and nothing is logged when none of the ids are the user's own.
        if (ownTestingTemplateIds.isEmpty()) {
            return;
        }
        // Links are removed before the suites themselves, inside the same transaction.
        testCaseDao.deleteTestingTemplateToTestCaseLinksByTestingTemplateIds(ownTestingTemplateIds, false);
        testingTemplateDao.deleteByIds(ownTestingTemplateIds, false);
        log.debug("Test suites {} were deleted by {}", ownTestingTemplateIds, user.getName());
    }

    @Override
    @Transactional
    public void attachTestCases(String testingTemplateId, List<String> testCaseIds, String userId) {
        // The suite must exist in the user's organization, otherwise getTestingTemplate throws
        // before any link changes.
        TestingTemplate testingTemplate = getTestingTemplate(testingTemplateId, resolveUser(userId).getOrganizationId());
        // The existing links are read once. Duplicates in the request are removed by the linked
        // set, so a case is never linked twice in one call.
        List<String> linkedTestCaseIds = testCaseDao.selectTestCaseIdsByTestingTemplateId(testingTemplate.getId(), false);
        for (String testCaseId : new LinkedHashSet<>(testCaseIds)) {
            // Test cases outside the suite's organization, or unknown ones, are skipped without an
            // error.
            if (!linkedTestCaseIds.contains(testCaseId) && testCaseDao.getByIdAndOrganizationId(testCaseId, testingTemplate.getOrganizationId(), false) != null) {
                testCaseDao.addLinkToTestingTemplate(testCaseId, testingTemplate.getId());
            }
        }
    }

    @Override
    @Transactional
    public void detachTestCases(String testingTemplateId, List<String> testCaseIds, String userId) {
        TestingTemplate testingTemplate = getTestingTemplate(testingTemplateId, resolveUser(userId).getOrganizationId());
        // Every distinct id is passed to the delete, whether it was linked or not.
        for (String testCaseId : new LinkedHashSet<>(testCaseIds)) {
            testCaseDao.deleteLinkToTestingTemplate(testCaseId, testingTemplate.getId());
        }
    }

    /**
     * Creates the test suite, or updates it when the request names an existing one. With a
     * landscape filter, only test cases of that landscape are linked.
     */
    @Override
    @Transactional
    public TestingTemplate createTestingTemplate(CreateOrUpdateTestSuiteRequest testSuite, String userId, String landscapeFilter) {
        AuthorizedUser user = resolveUser(userId);
        String organizationId = user.getOrganizationId();
        // The user is resolved first, so an unknown user fails before the title is checked.
        if (StringUtils.isBlank(testSuite.getTitle())) {
            throw new ApplicationException("Test suite title must be not blank");
        }

        TestingTemplate testingTemplate;
        // With an id the suite is loaded from the user's organization and keeps its creation data.
        // Without one a new suite is built with the organization, the current time and the
        // creator's name.
        if (StringUtils.isNotBlank(testSuite.getTestingTemplateId())) {
            testingTemplate = getTestingTemplate(testSuite.getTestingTemplateId(), organizationId);
        } else {
            testingTemplate = new TestingTemplate();
            testingTemplate.setOrganizationId(organizationId);
            testingTemplate.setCreationDate(new Date());
            testingTemplate.setCreatedBy(user.getName());
        }
        testingTemplate.setTitle(testSuite.getTitle());
        testingTemplate.setScheduled(testSuite.isScheduled());
        testingTemplate.setEmailNotification(testSuite.isEmailNotification());
        testingTemplate.setUseDefaultTestSystems(testSuite.isUseDefaultTestSystems());
        // No id means the suite is new. The link code below reads getId() after this save.
        if (testingTemplate.getId() == null) {
            testingTemplateDao.insert(testingTemplate, false);
        } else {
            testingTemplateDao.update(testingTemplate);
        }

        // Links are only ever added here; a null or empty list leaves the existing links
        // untouched, and none are removed.
        if (CollectionUtils.isNotEmpty(testSuite.getTestCaseIds())) {
            TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
            testCaseSearchCriteria.setTestCaseIds(testSuite.getTestCaseIds());
            List<String> linkedTestCaseIds = testCaseDao.selectTestCaseIdsByTestingTemplateId(testingTemplate.getId(), false);
            for (TestCase testCase : testCaseDao.searchByCriteria(testCaseSearchCriteria, false)) {
                // A non-blank filter must equal the case's landscape id exactly; a blank filter
                // links every found case.
                if (StringUtils.isNotBlank(landscapeFilter) && !landscapeFilter.equals(testCase.getLandscapeId())) {
                    continue;
                }
                if (!linkedTestCaseIds.contains(testCase.getId())) {
                    testCaseDao.addLinkToTestingTemplate(testCase.getId(), testingTemplate.getId());
                    // The returned suite's id list gains only the links added in this call.
                    testingTemplate.getTestCaseIds().add(testCase.getId());
                }
            }
        }
        return testingTemplate;
    }

    private TestingTemplate getTestingTemplate(String testingTemplateId, String organizationId) {
        // Lookups are scoped to the organization, so a suite of another organization reads as not
        // found and throws.
        TestingTemplate testingTemplate = testingTemplateDao.getByIdAndOrganizationId(testingTemplateId, organizationId, false);
        if (testingTemplate == null) {
            throw new ApplicationException(String.format("Test suite %s wasn't found", testingTemplateId));
        }
        return testingTemplate;
    }

    private AuthorizedUser resolveUser(String userId) {
        // An unknown id throws an ApplicationException naming the id.
        return userSearchService.getUserOrClientByTechnicalId(userId, false)
            .orElseThrow(() -> new ApplicationException(String.format("User %s wasn't found", userId)));
    }
}
