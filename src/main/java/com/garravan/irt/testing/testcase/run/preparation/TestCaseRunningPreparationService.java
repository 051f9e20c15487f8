/*
 * Prepares every test system used by a test case run before any messages are sent. It first
 * enriches PI objects and validates CPI chain objects for the whole context. It then groups the
 * test objects by the agent of their test system and hands each group to the CPI, PI/PO or API
 * Management preparation. Objects that a platform step doesn't return are removed from every test
 * case, and the returned objects replace their entries in the context's object map. Test cases
 * left with no objects are dropped from the ones to run, and all of this changes the context in
 * place, so callers read the result from it.
 */
package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Public entry point of the test system preparation: it runs the platform-specific preparation
 * services of this package for every test system of a {@link TestCaseRunningContext}. Test objects
 * that cannot be tested are taken out of the context, and test cases left without test objects
 * are taken out of the test cases to run.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseRunningPreparationService {

    private final CpiTestCaseRunningPreparationService cpiTestCaseRunningPreparationService;
    private final PiTestCaseRunningPreparationService piTestCaseRunningPreparationService;
    private final ApiManagementTestCaseRunningPreparationService apiManagementTestCaseRunningPreparationService;

    /**
     * doNotThrowExceptionsWhenPossible is passed to every platform step that accepts it, while
     * batchMode reaches only the PI/PO common preparation. Every test object id in the test case
     * map must have an entry in the context's object map, and its agent must have an entry in the
     * agent map, because both lookups are dereferenced directly.
     */
    public void prepareTestSystems(TestCaseRunningContext testCaseRunningContext, boolean doNotThrowExceptionsWhenPossible, boolean batchMode) {
        String organizationId = testCaseRunningContext.getOrganizationId();
        Map<String, List<String>> testCaseIdToTestObjectIdsMap = testCaseRunningContext.getTestCaseIdToTestIntegrationObjectIdsMap();

        piTestCaseRunningPreparationService.enrichPiIntegrationObjectsWithSenderModuleProcess(testCaseRunningContext, organizationId);
        cpiTestCaseRunningPreparationService.validateChainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject(
            testCaseRunningContext, testCaseIdToTestObjectIdsMap, doNotThrowExceptionsWhenPossible
        );

        // test system agent id -> test object id -> ids of the test cases run on that object
        Map<String, Map<String, List<String>>> agentIdToTestObjectIdToTestCaseIds = new LinkedHashMap<>();
        // Inverts the test case map per agent: T1 -> [o1, o2] and T2 -> [o1], with o1 and o2 on
        // agent A, give A -> {o1: [T1, T2], o2: [T1]}. The linked maps keep first-seen order, so
        // systems and their objects are prepared in the order the test cases list them.
        for (Map.Entry<String, List<String>> entry : testCaseIdToTestObjectIdsMap.entrySet()) {
            for (String testObjectId : entry.getValue()) {
                IntegrationObject testObject = testCaseRunningContext.getIntegrationObjectMap().get(testObjectId);
                agentIdToTestObjectIdToTestCaseIds
                    .computeIfAbsent(testObject.getAgentId(), key -> new LinkedHashMap<>())
                    .computeIfAbsent(testObjectId, key -> new ArrayList<>())
                    .add(entry.getKey());
            }
        }

        Set<String> notPreparedTestObjectIds = new HashSet<>();
        for (Map.Entry<String, Map<String, List<String>>> agentEntry : agentIdToTestObjectIdToTestCaseIds.entrySet()) {
            Agent testSystem = testCaseRunningContext.getAgentMap().get(agentEntry.getKey());
            Map<String, List<String>> testObjectIdToTestCaseIds = agentEntry.getValue();
            List<IntegrationObject> testObjects = testObjectIdToTestCaseIds.keySet().stream()
                .map(testCaseRunningContext.getIntegrationObjectMap()::get)
                .collect(Collectors.toCollection(ArrayList::new));

            // Each branch returns the objects it managed to prepare. The default branch returns
            // all of them, so objects on any other platform always count as prepared.
            List<IntegrationObject> preparedTestObjects = switch (testSystem.getPlatform()) {
                case CPI -> prepareCpiTestSystem(testCaseRunningContext, testSystem, testObjects, testObjectIdToTestCaseIds, doNotThrowExceptionsWhenPossible);
                case PRO -> preparePiTestSystem(testCaseRunningContext, testSystem, testObjects, testObjectIdToTestCaseIds, doNotThrowExceptionsWhenPossible, batchMode);
                case API_MANAGEMENT -> prepareApiManagementTestSystem(testSystem, testObjects);
                default -> testObjects;
            };

            Set<String> preparedTestObjectIds = preparedTestObjects.stream().map(IntegrationObject::getId).collect(Collectors.toSet());
            for (IntegrationObject preparedTestObject : preparedTestObjects) {
                // the preparation may have reloaded the object
                testCaseRunningContext.getIntegrationObjectMap().put(preparedTestObject.getId(), preparedTestObject);
            }
            // Every object of this system whose id is missing from the returned list is marked as
            // not prepared. For example, objects o1 and o2 with only o1 returned add o2.
            testObjectIdToTestCaseIds.keySet().stream()
                .filter(testObjectId -> !preparedTestObjectIds.contains(testObjectId))
                .forEach(notPreparedTestObjectIds::add);
        }

        // The lists of the test case map are changed in place, so the context's map must hold
        // mutable lists. An object that failed on its test system is removed from every test case
        // that used it.
        if (!notPreparedTestObjectIds.isEmpty()) {
            log.warn("Test objects {} couldn't be prepared for testing and are skipped", notPreparedTestObjectIds);
            for (List<String> testObjectIds : testCaseIdToTestObjectIdsMap.values()) {
                testObjectIds.removeAll(notPreparedTestObjectIds);
            }
        }
        // A null list of test cases to run stays null. Otherwise a test case stays only while it
        // still has at least one test object: if o2 wasn't prepared, T1 -> [o1, o2] keeps [o1] and
        // stays, while T2 -> [o2] becomes empty and is dropped. An id missing from the map counts
        // as empty.
        if (testCaseRunningContext.getTestCaseIdsWhichShouldBeRun() != null) {
            testCaseRunningContext.setTestCaseIdsWhichShouldBeRun(
                testCaseRunningContext.getTestCaseIdsWhichShouldBeRun().stream()
                    .filter(testCaseId -> !testCaseIdToTestObjectIdsMap.getOrDefault(testCaseId, Collections.emptyList()).isEmpty())
                    .collect(Collectors.toList())
            );
        }
    }

    /**
     * The skip step decides which objects go on, and this system's chain runtime data feeds the
     * shared infrastructure setup. Each remaining object then gets its test flow prepared for
     * normal-data runs only. The returned list is the skip step's result, so objects it drops are
     * reported as not prepared.
     */
    private List<IntegrationObject> prepareCpiTestSystem(
        TestCaseRunningContext testCaseRunningContext,
        Agent testSystem,
        List<IntegrationObject> testObjects,
        Map<String, List<String>> testObjectIdToTestCaseIds,
        boolean doNotThrowExceptionsWhenPossible
    ) {
        List<IntegrationObject> preparedTestObjects = cpiTestCaseRunningPreparationService.skipCpiIflowChainObjectsNotHavingSenderOrChainedIflowsIfNeeds(
            testCaseRunningContext, testObjects, doNotThrowExceptionsWhenPossible
        );
        // The runtime data is built from every object of this system, not only from those the skip
        // step kept, and is keyed by agent id. A system with no entry gets an empty set.
        Set<IFlowRuntimeData> iFlowsChainRuntimeData = cpiTestCaseRunningPreparationService
            .buildAgentIdToIFlowsChainRuntimeDataMap(testObjectIdToTestCaseIds, testCaseRunningContext.getIntegrationObjectMap(), testCaseRunningContext.getOrganizationId())
            .getOrDefault(testSystem.getId(), Collections.emptySet());
        cpiTestCaseRunningPreparationService.prepareCommonCpiTestingInfrastructure(preparedTestObjects, iFlowsChainRuntimeData, testSystem);
        for (IntegrationObject testObject : preparedTestObjects) {
            cpiTestCaseRunningPreparationService.prepareTestIntegrationFlowIfNeeds(
                testCaseRunningContext,
                testObject,
                testSystem,
                resolveSenderScenarioId(testObject),
                EnumSet.of(TestCaseRunningMode.RUN_WITH_NORMAL_DATA)
            );
        }
        return preparedTestObjects;
    }

    /**
     * First the skip step removes objects with an undefined processing type. Then the common
     * infrastructure step reports per-object failures through failedTestObjectIds. Finally the
     * special test scenario is prepared for each remaining object, using the test case ids that
     * run on it.
     */
    private List<IntegrationObject> preparePiTestSystem(
        TestCaseRunningContext testCaseRunningContext,
        Agent testSystem,
        List<IntegrationObject> testObjects,
        Map<String, List<String>> testObjectIdToTestCaseIds,
        boolean doNotThrowExceptionsWhenPossible,
        boolean batchMode
    ) {
        // Copied into a new list because objects are removed from it below, whatever kind of list
        // the skip step returns.
        List<IntegrationObject> preparedTestObjects = new ArrayList<>(piTestCaseRunningPreparationService.skipPiTestIntegrationObjectsWithUndefinedProcessingTypeIfNeeds(
            testCaseRunningContext, testObjects, testCaseRunningContext.getAgentMap(), doNotThrowExceptionsWhenPossible
        ));
        Set<String> failedTestObjectIds = new HashSet<>();
        // Errors are detected by counting the context's error messages before and after the common
        // step, so any message it adds counts. For example, 2 before and 3 after returns an empty
        // list, and every object of this system is then skipped.
        int errorCountBefore = testCaseRunningContext.getErrorMessages().size();
        piTestCaseRunningPreparationService.prepareCommonPiTestingInfrastructure(
            testCaseRunningContext, failedTestObjectIds, preparedTestObjects, testObjectIdToTestCaseIds, testSystem, doNotThrowExceptionsWhenPossible, batchMode
        );
        // an error recorded by the common preparation (it returns early then) leaves the whole
        // test system unprepared
        if (testCaseRunningContext.getErrorMessages().size() > errorCountBefore) {
            return Collections.emptyList();
        }
        // Objects that the common step put into failedTestObjectIds are dropped here, so they are
        // reported as not prepared and get no special scenario.
        preparedTestObjects.removeIf(testObject -> failedTestObjectIds.contains(testObject.getId()));
        for (IntegrationObject testObject : preparedTestObjects) {
            piTestCaseRunningPreparationService.prepareSpecialTestingScenario(
                testCaseRunningContext,
                testObject,
                testSystem,
                resolveSenderScenarioId(testObject),
                testObjectIdToTestCaseIds.getOrDefault(testObject.getId(), Collections.emptyList())
            );
        }
        return preparedTestObjects;
    }

    /**
     * Only tracing is switched on for each proxy. Every object is returned, so none of them is
     * reported as not prepared by this step.
     */
    private List<IntegrationObject> prepareApiManagementTestSystem(Agent testSystem, List<IntegrationObject> testObjects) {
        for (IntegrationObject testObject : testObjects) {
            apiManagementTestCaseRunningPreparationService.enableTracing(testObject, testSystem);
        }
        return testObjects;
    }

    /**
     * Gives the sender scenario id only when the object has a test configuration that asks to run
     * on the sender scenario. Otherwise it gives null, which both the CPI and the PI/PO steps
     * receive as is.
     */
    private String resolveSenderScenarioId(IntegrationObject testObject) {
        IntegrationObject.TestConfiguration testConfiguration = testObject.getTestConfiguration();
        return testConfiguration != null && testConfiguration.isRunOnSenderScenario() ? testConfiguration.getSenderScenarioId() : null;
    }
}
