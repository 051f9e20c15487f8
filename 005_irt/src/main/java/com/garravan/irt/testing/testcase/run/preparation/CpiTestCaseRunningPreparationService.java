/*
 * Prepares an integration-flow test system before its test cases run. Two validation steps report
 * chain objects that lack a sender or chained flows, or whose flow list differs from their agent
 * object. Both add messages to the shared running context's error list and throw only when lenient
 * mode is off. A per-agent set of runtime data for the flows inside chains is built from the data
 * store and passed with the test objects into common preparation. That preparation raises trace
 * log level on the involved flows and creates a testing queue, subscriptions and listener for
 * event-mesh objects, while per-object preparation checks or updates the test flow for each
 * running mode and traces it.
 */
package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.event_mesh.SubscriptionMetadata;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;
import com.garravan.irt.testing.eventmesh.infrastructure.EventMeshCamelManager;
import com.garravan.irt.testing.eventmesh.infrastructure.GarravanQueueNameConfig;
import com.garravan.irt.testing.scenariopreparation.cpi.CpiTestScenarioManagementService;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.getValuesList;
import static org.apache.commons.collections4.CollectionUtils.isEqualCollection;

/**
 * Package-private service whose injected collaborators are final and set through the generated
 * constructor; the class keeps no mutable state of its own between calls.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class CpiTestCaseRunningPreparationService {

    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final RequestContextCreationService requestContextCreationService;
    private final GarravanQueueNameConfig garravanQueueNameConfig;
    private final EventMeshCrudService eventMeshCrudService;
    private final EventMeshCamelManager eventMeshCamelManager;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;

    /**
     * Non-chain objects always pass through. Chains count as faulty when the sender flow is null
     * or the chained-flow list is null or empty. If none are faulty, the same list instance is
     * returned unchanged.
     */
    List<IntegrationObject> skipCpiIflowChainObjectsNotHavingSenderOrChainedIflowsIfNeeds(
            TestCaseRunningContext testCaseRunningContext,
            List<IntegrationObject> testIntegrationObjects,
            boolean doNotThrowExceptionsWhenPossible
    ) {
        List<IntegrationObject> cpiIflowChainObjectsNotHavingSenderOrChainedIflows = testIntegrationObjects.stream()
                .filter(integrationObject -> integrationObject.getObjectType() == IntegrationObjectType.CHAIN)
                .filter(
                        integrationObject -> integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow() == null
                                || CollectionUtils.isEmpty(integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getChainedIFlows())
                )
                .collect(Collectors.toList());

        if (!cpiIflowChainObjectsNotHavingSenderOrChainedIflows.isEmpty()) {
            String errorMsg = String.format(
                    "The following IFlow Chains don't have mandatory Sender or Chained IFlows: %s",
                    StringUtils.join(getValuesList(cpiIflowChainObjectsNotHavingSenderOrChainedIflows, IntegrationObject::getTitle), ", ")
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptionsWhenPossible) {
                // The exception joins every message collected so far in the context with a comma
                // and a newline, so errors from earlier validation steps are reported together
                // with this one.
                throw new ApplicationException(StringUtils.join(testCaseRunningContext.getErrorMessages(), ",\n"));
            }
            // Removal goes by id, so every entry carrying a listed id is dropped. The parameter is
            // reassigned to a new list, which leaves the caller's list untouched; only the
            // returned list reflects the filtering.
            List<String> cpiIflowChainObjectIdsNotHavingSenderIflow = getValuesList(cpiIflowChainObjectsNotHavingSenderOrChainedIflows, AbstractEntity::getId);

            testIntegrationObjects = testIntegrationObjects
                    .stream()
                    .filter(testIntegrationObject -> !cpiIflowChainObjectIdsNotHavingSenderIflow.contains(testIntegrationObject.getId()))
                    .collect(Collectors.toList());
        }
        return testIntegrationObjects;
    }

    /**
     * Iterates over the keys of the test-object-to-test-cases map, and each key must have an entry
     * in the object map. Each chain's referenced flows are loaded from the data store within the
     * organization, and their runtime data is merged into a set keyed by the chain's agent id.
     * Non-chain objects add nothing, so an agent with no chains has no entry.
     */
    Map<String, Set<IFlowRuntimeData>> buildAgentIdToIFlowsChainRuntimeDataMap(
            Map<String, List<String>> testObjectIdToTestCaseIdsMap,
            Map<String, IntegrationObject> testIntegrationObjectMap,
            String organizationId
    ) {
        Map<String, Set<IFlowRuntimeData>> agentIdToIFlowsChainRuntimeDataMap = new HashMap<>();

        for (String testObjectId : testObjectIdToTestCaseIdsMap.keySet()) {
            IntegrationObject testIntegrationObject = testIntegrationObjectMap.get(testObjectId);
            if (testIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                continue;
            }

            IntegrationObjectSearchCriteria subsequentIflowsSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            subsequentIflowsSearchCriteria.setIntegrationObjectIds(
                    getValuesList(testIntegrationObject.getCpiIntegrationObjectData().getIflowChains(), GeneralShortInfo::getId)
            );

            List<IntegrationObject> subsequentIntegrationObjects = integrationObjectDao.selectCpiObjectsByCriteria(subsequentIflowsSearchCriteria);

            // computeIfAbsent creates the set on the first chain for an agent, so later chains on
            // that agent add to it. With chain A (f1, f2) and chain B (f2, f3) on agent X, the
            // result is X -> {f1, f2, f3}, provided equal runtime data entries compare equal.
            Set<IFlowRuntimeData> subsequentIflowRuntimeDataSet = agentIdToIFlowsChainRuntimeDataMap.computeIfAbsent(testIntegrationObject.getAgentId(), k -> new HashSet<>());
            subsequentIflowRuntimeDataSet.addAll(getValuesList(subsequentIntegrationObjects, subsequentIntegrationObject -> subsequentIntegrationObject.getCpiIntegrationObjectData().getIflowRuntimeData()));
        }

        return agentIdToIFlowsChainRuntimeDataMap;
    }

    /**
     * An empty list returns before any remote call. Tracing is set before the event-mesh
     * components are created, and the chain runtime data set is passed separately so flows inside
     * chains are traced as well.
     */
    void prepareCommonCpiTestingInfrastructure(List<IntegrationObject> testIntegrationObjects, Set<IFlowRuntimeData> iFlowsChainRuntimeData, Agent testSystemAgent) {
        if (testIntegrationObjects.isEmpty()) {
            return;
        }

        enableTraceLogLevelForIFlowsIfNeeds(testIntegrationObjects, iFlowsChainRuntimeData, testSystemAgent);
        createTestEventMeshComponentsIfNeeds(testIntegrationObjects, testSystemAgent);
    }

    /**
     * Runs once per requested running mode, with a fresh request context and a separate trace call
     * each time. When a sender scenario id is given, that scenario's data is checked or updated
     * and its resulting flow is traced. Otherwise the test object's own data is used, so two modes
     * mean two check-or-update calls and two trace calls.
     */
    void prepareTestIntegrationFlowIfNeeds(
            TestCaseRunningContext testCaseRunningContext,
            IntegrationObject testIntegrationObject,
            Agent testSystem,
            String senderScenarioId,
            Set<TestCaseRunningMode> testCaseRunningModes
    ) {
        CpiIntegrationObjectData integrationFlowData = testIntegrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
        // The back-reference is set before the type check, so non-flow objects also get their data
        // linked to the object even though nothing else happens for them.
        integrationFlowData.setIntegrationObject(testIntegrationObject);

        if (!testIntegrationObject.getObjectType().isCpiIFlowRelated()) {
            return;
        }

        CpiIntegrationObjectData senderScenarioObjectData = null;
        if (senderScenarioId != null) {
            // The sender scenario id must be a key in the context's object map; its data is linked
            // back to its object like the test object's data.
            IntegrationObject senderScenario = testCaseRunningContext.getIntegrationObjectMap().get(senderScenarioId);
            senderScenarioObjectData = senderScenario.getCpiIntegrationObjectData();
            senderScenarioObjectData.setIntegrationObject(senderScenario);
        }

        for (TestCaseRunningMode testCaseRunningMode : testCaseRunningModes) {
            if (senderScenarioObjectData != null) {
                CpiIntegrationObjectData senderScenarioUsedForTestCaseRunningObjectData = cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                        testSystem,
                        senderScenarioObjectData,
                        testCaseRunningMode,
                        testIntegrationObject.getTestConfiguration()
                );
                cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                        requestContextCreationService.createRequestContext(testSystem),
                        Collections.singletonList(senderScenarioUsedForTestCaseRunningObjectData.getIflowRuntimeData())
                );
                // Skips the test object's own flow, so with a sender scenario only the scenario's
                // flow is prepared and traced for this mode.
                continue;
            }

            CpiIntegrationObjectData irtInternalTestObjectData = cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(
                    testSystem,
                    integrationFlowData,
                    testCaseRunningMode,
                    testIntegrationObject.getTestConfiguration()
            );
            cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                    requestContextCreationService.createRequestContext(testSystem),
                    Collections.singletonList(irtInternalTestObjectData.getIflowRuntimeData())
            );
        }
    }

    /**
     * For each test case whose agent object is a chain, compares the agent's chain technical names
     * with those of each test object of that case. The comparison ignores order but counts
     * repeats: [a, b] matches [b, a] but not [a, b, b]. Mismatches are reported by title in one
     * message, and the throw follows the same lenient-flag rule as the chain filter; nothing is
     * removed from any list.
     */
    void validateChainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject(
            TestCaseRunningContext testCaseRunningContext,
            Map<String, List<String>> testCaseIdToTestObjectIdsMap,
            boolean doNotThrowExceptionsWhenPossible
    ) {
        List<IntegrationObject> chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject = new ArrayList<>();

        for (TestCase testCase : testCaseRunningContext.getTestCaseMap().values()) {
            IntegrationObject agentIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testCase.getAgentObjectId());
            if (agentIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                continue;
            }
            List<String> agentIflowChainTechnicalNames = agentIntegrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames();

            // Every test case in the context must have an entry in this map, and each listed id
            // must be present in the context's object map.
            List<String> testIntegrationObjectIds = testCaseIdToTestObjectIdsMap.get(testCase.getId());
            for (String testIntegrationObjectId : testIntegrationObjectIds) {
                IntegrationObject testIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testIntegrationObjectId);
                List<String> testIflowChainTechnicalNames = testIntegrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames();
                if (!isEqualCollection(agentIflowChainTechnicalNames, testIflowChainTechnicalNames)) {
                    chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject.add(testIntegrationObject);
                }
            }
        }

        if (!chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject.isEmpty()) {
            String errorMsg = String.format(
                    "The following IFlow Chains used as test objects have different list of IFlows in comparison with the agent object: %s",
                    StringUtils.join(getValuesList(chainTestIntegrationObjectsHavingDifferentListOfIFlowsInComparisonWithAgentObject, IntegrationObject::getTitle), ", ")
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);
            if (!doNotThrowExceptionsWhenPossible) {
                throw new ApplicationException(StringUtils.join(testCaseRunningContext.getErrorMessages(), ",\n"));
            }
        }
    }

    /**
     * Only plain flow objects contribute their own runtime data here; chain members arrive through
     * the separate set. All collected flows go out in one batched trace call, and the remote call
     * is skipped when nothing is collected.
     */
    private void enableTraceLogLevelForIFlowsIfNeeds(List<IntegrationObject> testIntegrationObjects, Set<IFlowRuntimeData> iFlowsChainRuntimeData, Agent testSystemAgent) {
        Set<IFlowRuntimeData> iflowRuntimeDataSet = new HashSet<>();

        for (IntegrationObject iFlow : testIntegrationObjects) {
            if (iFlow.getObjectType() == IntegrationObjectType.IFLOW) {
                iflowRuntimeDataSet.add(iFlow.getCpiIntegrationObjectData().getIflowRuntimeData());
            }
        }

        // Because both sources feed one set, a flow that is both a direct test object and a chain
        // member is sent once, as far as runtime data equality allows.
        iflowRuntimeDataSet.addAll(iFlowsChainRuntimeData);

        if (iflowRuntimeDataSet.isEmpty()) {
            return;
        }

        cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
                requestContextCreationService.createRequestContext(testSystemAgent),
                iflowRuntimeDataSet
        );
    }

    /**
     * Flattens the output subscription metadata of every event-mesh test object into one list.
     * When that list is not empty, one testing queue named from the test system's agent id is
     * created together with those subscriptions. A listener on that queue is then started, and its
     * creation runs only after the queue-and-subscriptions call has returned.
     */
    private void createTestEventMeshComponentsIfNeeds(
            List<IntegrationObject> testIntegrationObjects,
            Agent testSystemAgent
    ) {

        // Stream.toList yields an unmodifiable list, and objects with empty subscription lists
        // contribute nothing to it.
        final List<SubscriptionMetadata> subscriptionMetadata = testIntegrationObjects.stream()
                .filter(integrationObject -> integrationObject
                        .getObjectType()
                        .equals(IntegrationObjectType.EVENT_MESH))
                .flatMap(integrationObject -> integrationObject.getCpiIntegrationObjectData()
                        .getDeserializedAdditionalData()
                        .getSubscriptionsMetadataForOutput()
                        .stream())
                .toList();

        if (subscriptionMetadata.isEmpty()) {
            return;
        }

        // The queue name depends only on the agent id, so all event-mesh objects prepared for one
        // test system share a single queue.
        final String garravanTestingQueue = garravanQueueNameConfig
                .createGarravanQueueNameForTesting(testSystemAgent.getId());

        eventMeshCrudService.createGarravanQueueAndSubscriptions(
                subscriptionMetadata,
                garravanTestingQueue,
                testSystemAgent
        );
        eventMeshCamelManager.createEventMeshListenerForTesting(garravanTestingQueue, testSystemAgent);
    }
}
