/*
 * Loads test cases, and the testing templates and integration objects linked to them, for one
 * organization, then adds related data onto the loaded objects. Each public method fetches a base
 * list or entity through the DAOs and passes it to private fill helpers. Each helper gathers ids
 * from that list, runs one batched query per kind of related data, and writes the results back
 * onto the same TestCase instances in place. When a lookup has no entry for an id, the code falls
 * back to 0, to null, or leaves the field unset, so partial results never throw.
 */
package com.garravan.irt.dao.service;

import com.garravan.commons.Assert;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testingtool.dto.GetTestCasesByFilterResponse;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.MutableTriple;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseSearchService {

    /**
     * All collaborators are final and injected through the Lombok-generated constructor, so the
     * service holds no mutable state of its own.
     */
    private final TestCaseDao testCaseDao;

    private final MessageDao messageDao;

    private final TestRunDao testRunDao;

    private final TestingTemplateDao testingTemplateDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final LandscapeSearchService landscapeSearchService;

    /**
     * Checks that the test case exists in the organization, then finds the ids of templates linked
     * to it. It loads those templates within the organization and sets a test case count on each.
     * For example, with linked templates A and B and count rows [(A, 3)], A gets 3 and B gets 0.
     */
    public List<TestingTemplate> getLinkedTestingTemplates(String testCaseId, String organizationId) {
        log.debug("#getLinkedTestingTemplates(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        // A null id is rejected before any query runs.
        Assert.notNull(testCaseId, "Test Case Id should not be null");

        // This is the only existence check; the link query below is given just the test case id,
        // while the template search is scoped by organization through its criteria.
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new IllegalArgumentException(String.format("Cannot find test case with id %s", testCaseId));
        }

        List<String> testingTemplateIds = testCaseDao.selectTestingTemplateIdsByTestCaseId(
                testCaseId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);

        List<TestingTemplate> testingTemplates = testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false);

        // Each pair from the count query has the template id on the left and its number of test
        // cases on the right.
        Map<String, Integer> testingTemplateIdToCountOfTestCasesMap = buildMapFromList(
            testCaseDao.selectCountOfTestCasesByTestingTemplateIds(testingTemplateIds, false),
            MutablePair::getLeft,
            MutablePair::getRight
        );

        // MapUtils.getInteger returns the default 0 for templates absent from the count result, so
        // every returned template has a non-null count.
        testingTemplates.forEach(
            testingTemplate -> testingTemplate.setCountOfTestCases(
                MapUtils.getInteger(testingTemplateIdToCountOfTestCasesMap, testingTemplate.getId(), 0)
            )
        );

        log.debug("integrationObjects = {}", testingTemplates);
        return testingTemplates;
    }

    /**
     * Loads a single test case and resolves its agent object and landscape. The batchMode flag is
     * passed to every lookup. A missing test case raises IllegalStateException rather than
     * returning null.
     */
    public TestCase getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode) {
        log.debug("#getTestCaseWithoutMessages(String testCaseId, String organizationId, boolean batchMode): {}, {}, {}", testCaseId, organizationId, batchMode);
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId, batchMode);

        if (testCase == null) {
            throw new IllegalStateException(String.format("Test Case by id '%s' wasn't found!", testCaseId));
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        // The search is limited to the single agent object id and asks for the object's data to be
        // loaded.
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(
            testCase.getAgentObjectId()
        ));
        integrationObjectSearchCriteria.setInitObjectData(true);
        // Takes the first search result when there is one; a test case whose agent object is not
        // found keeps its agent object unset.
        List<IntegrationObject> agentObjects = integrationObjectSearchService.searchByCriteria(
            integrationObjectSearchCriteria, batchMode
        );
        if (isNotEmpty(agentObjects)) {
            testCase.setAgentObject(agentObjects.get(0));
        }
        // The landscape lookup runs only when a landscape id is set; otherwise the landscape field
        // keeps whatever the DAO loaded.
        if (testCase.getLandscapeId() != null) {
            testCase.setLandscape(
                new LandscapeShortInfo(
                    landscapeSearchService.getLandscapeByIdAndOrganizationId(
                        testCase.getLandscapeId(),
                        organizationId,
                        batchMode
                    )
                )
            );
        }
        return testCase;
    }

    /**
     * Resolves the integration objects linked to one test case as test objects. Each query runs
     * with a false flag. The link query is scoped by both test case id and organization.
     */
    public List<IntegrationObject> getLinkedTestObjects(String testCaseId, String organizationId) {
        log.debug("#getLinkedTestObjects(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        boolean batchMode = false;
        Assert.notNull(testCaseId, "Test Case Id should not be null");

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            Collections.singletonList(testCaseId), organizationId, false
        );

        // The link list is mapped straight to ids without removing duplicates, and the whole list
        // is handed to the search criteria.
        List<String> testObjectIds = getValuesList(
            testObjectToTestCaseLinks,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testObjectIds);
        integrationObjectSearchCriteria.setInitObjectData(true);
        // This is the only lookup here that also requests test configuration alongside object
        // data.
        integrationObjectSearchCriteria.setInitTestConfiguration(true);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);

        log.debug("integrationObjects = {}", integrationObjects);
        return integrationObjects;
    }

    /**
     * Runs the caller's criteria and adds counts and last-run data only. Unlike
     * selectFullyInitializedTestCases, it does not attach test objects, templates or agent
     * objects.
     */
    public List<TestCase> searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria searchCriteria, boolean batchMode) {
        log.debug("#searchFullyInitializedTestCasesByCriteria(TestCaseSearchCriteria searchCriteria): {}", searchCriteria);
        List<TestCase> testCases = testCaseDao.searchByCriteria(searchCriteria, batchMode);
        fillTestCases(testCases);
        return testCases;
    }

    /**
     * Returns one page of results plus a total count, both computed from the same filter. The
     * filter is changed in place by the three preparation calls. This must happen before either
     * query, so that the select and the count see identical parameters and sorts.
     */
    public GetTestCasesByFilterResponse getTestCasesByFilter(TestCaseFilter testCaseFilter) {
        log.debug("#getTestCasesByFilter(TestCaseFilter testCaseFilter): {}", testCaseFilter);

        boolean batchMode = false;

        // Sort column names are validated first, before parameters are wrapped or default sorts
        // are added.
        testCaseFilter.validateSortEntitiesColumnNames();

        testCaseFilter.wrapParams();
        testCaseFilter.addDefaultSortsIfNecessary();

        List<TestCase> testCases = testCaseDao.selectByFilter(testCaseFilter, false);

        // Each optional flag costs extra queries only when it is set. The agent-object fill and
        // the trimmed-collection fill are independent and may both run.
        if (testCaseFilter.isInitFullAgentObject()) {
            fillTestCasesWithAgentObject(testCases, testCaseFilter.getOrganizationId(), false);
        }

        if (testCaseFilter.isInitTrimmedDataCollections()) {
            fillTestCasesWithTrimmedDataCollections(testCases, testCaseFilter.getOrganizationId(), false);
        }

        // The count is a separate query, so it reflects every row matching the filter rather than
        // the size of the returned list.
        Integer countOfTestCasesByFilter = testCaseDao.getCountOfTestCasesByFilter(testCaseFilter, false);

        return new GetTestCasesByFilterResponse(countOfTestCasesByFilter, testCases);
    }

    /**
     * Loads every test case of the organization using criteria that carry only the organization
     * id. It then applies both fills: counts and run data first, then linked objects, templates
     * and agent objects.
     */
    public List<TestCase> selectFullyInitializedTestCases(String organizationId) {
        log.debug("#selectFullyInitializedTestCases(String organizationId): {}", organizationId);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);
        fillTestCases(testCases);
        fillTestCasesByTestObjectsTemplatesAndAgentObjects(testCases, organizationId);
        return testCases;
    }

    /**
     * Adds message counts, run counts and last-run status and duration to each test case in place.
     * The guard skips all queries for a null or empty list.
     */
    private void fillTestCases(List<TestCase> testCases) {
        boolean batchMode = false;
        if (isNotEmpty(testCases)) {
            // The ids are collected once and reused by every batched query below.
            List<String> testCaseIds = getValuesList(testCases, AbstractEntity::getId);

            TestCase.fillInboundCount(
                testCases,
                messageDao.selectInboundCountByTestCaseIds(testCaseIds, false)
            );

            TestCase.fillOutboundCount(
                testCases,
                messageDao.selectOutboundCountByTestCaseIds(testCaseIds, false)
            );

            // Each pair holds a test case id and its number of runs; test cases with no runs
            // default to 0.
            Map<String, Integer> testCaseIdToCountOfRunsMap = buildMapFromList(
                testRunDao.selectCountOfTestCaseRunsByTestCaseIds(testCaseIds, false),
                MutablePair::getLeft,
                MutablePair::getRight
            );

            testCases.forEach(testCase -> testCase.setTestRunsCount(
                MapUtils.getInteger(testCaseIdToCountOfRunsMap, testCase.getId(), 0)
            ));

            // A single query returns the triples (test case id, last run status, last run
            // duration), and the two maps below are both built from this list. For example, the
            // triple (tc1, status, 120) gives tc1 that status and a duration of 120. A tc2 that is
            // absent gets a null status and a duration of 0.
            List<TripleOfStringAndResultStatusAndInteger> tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList = testRunDao.selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(testCaseIds, false);

            Map<String, TestRunStatus> testCaseIdToLastRunStatusMap = buildMapFromList(
                    tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList,
                    MutableTriple::getLeft,
                    MutableTriple::getMiddle
            );

            testCases.forEach(testCase -> testCase.setLastTestRunStatus(
                    MapUtils.getObject(testCaseIdToLastRunStatusMap, testCase.getId(), null)
            ));

            Map<String, Integer> testCaseIdToLastRunDurationMap = buildMapFromList(
                    tripleOfTestCaseIdAndLastRunStatusAndLastRunDurationList,
                    MutableTriple::getLeft,
                    MutableTriple::getRight
            );

            testCases.forEach(testCase -> testCase.setLastTestRunDuration(
                    MapUtils.getInteger(testCaseIdToLastRunDurationMap, testCase.getId(), 0)
            ));

        }
    }

    /**
     * Attaches test objects, testing templates and agent objects to each test case. Test object
     * ids from the links and agent object ids are merged into one set, so a single integration
     * object search covers both. For example, links to O1 and O2 plus agents O2 and O3 give the
     * set {O1, O2, O3} and one query.
     */
    private void fillTestCasesByTestObjectsTemplatesAndAgentObjects(List<TestCase> testCases, String organizationId) {
        boolean batchMode = false;
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }

        List<String> testCaseIds = getValuesList(testCases, AbstractEntity::getId);

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            testCaseIds, organizationId, false
        );

        Set<String> integrationObjectIds = getValuesSet(
            testObjectToTestCaseLinks,
            TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        // The set is built from the link ids and then extended with agent ids, so an object used
        // both ways is fetched once.
        integrationObjectIds.addAll(getValuesSet(testCases, TestCase::getAgentObjectId));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false);

        // The static helper pairs the loaded objects with each test case through the link rows;
        // the same object list is reused below for agent objects.
        TestCase.fillTestObjects(
            testCases,
            integrationObjects,
            testObjectToTestCaseLinks
        );

        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(
            testCaseIds, organizationId, false
        );

        // Template ids go through a set, so a template linked to several test cases is requested
        // only once.
        Set<String> testingTemplateIds = getValuesSet(
            testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));

        TestCase.fillTestingTemplates(
            testCases,
            testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, false),
            testingTemplateToTestCaseLinks
        );

        // Reuses the objects already fetched for test objects instead of querying again for
        // agents.
        Map<String, IntegrationObject> idToIntegrationObjectMap = buildIdToObjectMap(
            integrationObjects, AbstractEntity::getId
        );

        for (TestCase testCase : testCases) {
            // Agent objects missing from the search result leave the test case's agent object
            // unset instead of setting null.
            if (idToIntegrationObjectMap.containsKey(testCase.getAgentObjectId())) {
                testCase.setAgentObject(
                    idToIntegrationObjectMap.get(testCase.getAgentObjectId())
                );
            }
        }
    }

    /**
     * Follows the same link-gathering steps as the full fill but uses the trimmed fill helpers for
     * test objects and test suites. The batchMode flag from the caller is passed to every query,
     * and no agent object is set here.
     */
    private void fillTestCasesWithTrimmedDataCollections(List<TestCase> testCases, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }

        List<String> testCaseIds = getValuesList(testCases, AbstractEntity::getId);

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
                testCaseIds, organizationId, batchMode
        );

        Set<String> integrationObjectIds = getValuesSet(
                testObjectToTestCaseLinks,
                TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        // Agent object ids are added to the search set as well, so they are included in the
        // integration object list passed to the trimmed fill.
        integrationObjectIds.addAll(getValuesSet(testCases, TestCase::getAgentObjectId));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        // No object data flag is set for this search, unlike the other integration object lookups
        // in this service.
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        TestCase.fillTestObjectsTrimmedDataList(
                testCases,
                integrationObjects,
                testObjectToTestCaseLinks
        );

        List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks = testCaseDao.selectTestingTemplateToTestCaseLinksByTestCaseIdsAndOrganizationId(
                testCaseIds, organizationId, batchMode
        );

        Set<String> testingTemplateIds = getValuesSet(
                testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId
        );

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(new ArrayList<>(testingTemplateIds));

        TestCase.fillTestSuitesTrimmedDataList(
                testCases,
                testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode),
                testingTemplateToTestCaseLinks
        );
    }

    /**
     * Resolves only agent objects. It first collects the agent ids into a set, then runs one
     * search with object data and assigns each result by id.
     */
    private void fillTestCasesWithAgentObject(List<TestCase> testCases, String organizationId, boolean batchMode) {
        if (CollectionUtils.isEmpty(testCases)) {
            return;
        }

        Set<String> integrationObjectIds = getValuesSet(testCases, TestCase::getAgentObjectId);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        Map<String, IntegrationObject> idToIntegrationObjectMap = buildIdToObjectMap(
                integrationObjects, AbstractEntity::getId
        );

        // Test cases whose agent id has no match in the result keep their agent object unchanged.
        for (TestCase testCase : testCases) {
            if (idToIntegrationObjectMap.containsKey(testCase.getAgentObjectId())) {
                testCase.setAgentObject(
                        idToIntegrationObjectMap.get(testCase.getAgentObjectId())
                );
            }
        }
    }

}
