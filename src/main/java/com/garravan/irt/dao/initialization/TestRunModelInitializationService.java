/*
 * Attaches integration objects to test runs. initTestIntegrationObjects loads the tested objects
 * of all runs in one search and hands them to TestRun.fillTestObjects.
 * initSenderIntegrationObjectIfRequired then passes each distinct attached object to
 * IntegrationObjectModelInitializationService, so it needs the first method to have run. Both
 * methods change the given runs in place and do nothing for a null or empty list.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestRunModelInitializationService {

    private final IntegrationObjectDao integrationObjectDao;
    private final IntegrationObjectModelInitializationService integrationObjectModelInitializationService;

    /**
     * Sets on each test run the integration object it tested (with object data and
     * configurations), loaded with one query for all runs. Runs whose object no longer exists get
     * null.
     */
    public void initTestIntegrationObjects(List<TestRun> testRuns, String organizationId) {
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        // Null ids are dropped and repeats removed, so runs that tested the same object share one
        // id in the query.
        List<String> testObjectIds = testRuns.stream()
            .map(TestRun::getTestObjectId)
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        // When no run has a test object id the search is skipped, but the empty list still goes to
        // fillTestObjects, which then sets the runs' objects.
        List<IntegrationObject> integrationObjects = testObjectIds.isEmpty()
            ? List.of()
            : integrationObjectDao.searchByCriteria(IntegrationObjectSearchCriteria.builder(organizationId)
                .integrationObjectIds(testObjectIds)
                .initObjectData(true)
                .initTestConfiguration(true)
                .initRecordingConfiguration(true)
                .build(), false);
        TestRun.fillTestObjects(testRuns, integrationObjects);
    }

    /**
     * Loads the sender scenario of every test integration object whose test configuration runs on
     * a sender scenario. Call after initTestIntegrationObjects.
     */
    public void initSenderIntegrationObjectIfRequired(List<TestRun> testRuns, String organizationId) {
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        // Runs without an attached object are skipped. distinct compares by equals, so an object
        // shared by several runs is initialised once.
        testRuns.stream()
            .map(TestRun::getTestIntegrationObject)
            .filter(Objects::nonNull)
            .distinct()
            .forEach(integrationObjectModelInitializationService::initSenderScenarioIfNeeds);
    }
}
