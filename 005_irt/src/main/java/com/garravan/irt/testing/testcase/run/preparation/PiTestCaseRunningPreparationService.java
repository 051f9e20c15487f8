/*
 * Prepares a PI-style test system before test cases run. Test objects with an undefined processing
 * type, or whose default adapter modules failed validation, are dropped or rejected. One scenario
 * preparation request is sent to a Camel route and its outcome is polled from a Hazelcast map.
 * Special migration helper scenarios are updated per test case, and agent objects get their sender
 * module process loaded. State is shared through TestCaseRunningContext: each failure appends to
 * its error messages, and strict mode throws an ApplicationException that joins every message
 * collected so far, not only the latest.
 */
package com.garravan.irt.testing.testcase.run.preparation;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.dao.daowrapper.ExternalConfigurationStoreEntryDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.UpdateLoggingConfigurationRequest;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.scenariopreparation.pi.BeScenarioManagementService;
import com.garravan.irt.testing.scenariopreparation.pi.ModuleWithPwdChangeException;
import com.garravan.irt.testing.scenariopreparation.pi.XiSenderScenarioManagementService;
import com.garravan.irt.testing.scenariopreparation.pi.dto.UpdateSpecialTestingScenarioResult;
import com.garravan.irt.testing.testcase.run.model.TestCaseRunningContext;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay.PI_MESSAGE_LOG;
import static com.garravan.irt.common.model.enumeration.ProcessingType.BEST_EFFORT;
import static com.garravan.irt.common.model.enumeration.ProcessingType.checkIfUndefined;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.collections4.CollectionUtils.isEmpty;
import static org.apache.commons.collections4.CollectionUtils.isNotEmpty;
import static org.apache.commons.collections4.CollectionUtils.subtract;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.join;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

/**
 * Spring service whose only state is the injected collaborators below. All per-run data travels in
 * the method arguments and in the TestCaseRunningContext.
 */
@Slf4j
@Service
@AllArgsConstructor
class PiTestCaseRunningPreparationService {

    private final ExternalConfigurationStoreEntryDao externalConfigurationStoreEntryDao;
    private final UserSearchService userSearchService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IntegrationObjectService integrationObjectService;
    private final XiSenderScenarioManagementService xiSenderScenarioManagementService;
    private final BeScenarioManagementService beScenarioManagementService;
    /**
     * Used to send the scenario preparation request to the
     * direct:integrationScenarioPreparationRoute endpoint. The reply body is ignored; the outcome
     * is read from Hazelcast instead.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Source of "scenarioPreparationResultMap", which is polled by the generated request id until
     * the preparation result reports it is finished.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Returns the test objects minus the PRO objects that cannot be prepared. Non-PRO objects,
     * those with a null proObjectDataId, are always kept. When nothing is flagged, the same list
     * instance comes back unchanged. When something is flagged, strict mode throws instead of
     * filtering.
     */
    List<IntegrationObject> skipPiTestIntegrationObjectsWithUndefinedProcessingTypeIfNeeds(TestCaseRunningContext testCaseRunningContext,
                                                                                           List<IntegrationObject> testIntegrationObjects,
                                                                                           Map<String, Agent> testSystemAgentsMap,
                                                                                           boolean doNotThrowExceptionsWhenPossible) {
        // An object is flagged if checkIfUndefined reports its processing type as undefined for
        // its object type and resolved retrieving way, or if its default adapter modules
        // validation failed. The agent comes from a map lookup by the object's agent id, so the
        // resolver receives null when that id is absent from the map.
        List<IntegrationObject> proTestObjectsWithUndefinedProcessingType = testIntegrationObjects.stream()
            .filter(testIntegrationObject -> testIntegrationObject.getProObjectDataId() != null)
            .filter(
                testIntegrationObject -> checkIfUndefined(
                    testIntegrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getScenarioProcessingType(),
                    testIntegrationObject.getObjectType(),
                    ProMessagesRetrievingWayResolver.resolve(testSystemAgentsMap.get(testIntegrationObject.getAgentId()), testIntegrationObject)
                ) || testIntegrationObject.getProIntegrationObjectData().isDefaultAdapterModulesValidationFailed()
            )
            .collect(toList());

        if (!proTestObjectsWithUndefinedProcessingType.isEmpty()) {
            // Titles are joined with ", ". For example, flagged objects titled A and B give
            // "...default adapter modules: A, B".
            String errorMsg = format(
                "The following objects have undefined processing type or default adapter modules: %s",
                join(getValuesList(proTestObjectsWithUndefinedProcessingType, IntegrationObject::getTitle), ", ")
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            log.warn(errorMsg);

            if (!doNotThrowExceptionsWhenPossible) {
                // The exception text joins all messages in the context with ",\n", including
                // messages added by earlier steps of the run.
                throw new ApplicationException(join(testCaseRunningContext.getErrorMessages(), ",\n"));
            }

            // Filtering goes by id, not by object identity, so every entry sharing a flagged id is
            // removed. The result is a new list, and the caller's list is not modified.
            List<String> proTestObjectIdsWithUndefinedParameters = getValuesList(proTestObjectsWithUndefinedProcessingType, AbstractEntity::getId);
            testIntegrationObjects = testIntegrationObjects.stream()
                .filter(testIntegrationObject -> !proTestObjectIdsWithUndefinedParameters.contains(testIntegrationObject.getId()))
                .collect(toList());
        }

        return testIntegrationObjects;
    }

    /**
     * Runs three phases for one agent: common migration helper scenarios, GarravanIRT BE channels
     * for objects whose receivers are substituted, and one batched scenario preparation request
     * that is awaited by polling. The caller owns intObjectIdsWhichFailedDuringScenariosUpdate as
     * an output set. testIntegrationObjects is modified in place, so it must be a mutable list.
     */
    void prepareCommonPiTestingInfrastructure(TestCaseRunningContext testCaseRunningContext,
                                              Set<String> intObjectIdsWhichFailedDuringScenariosUpdate,
                                              List<IntegrationObject> testIntegrationObjects,
                                              Map<String, List<String>> testObjectIdToTestCaseIdsMap,
                                              Agent testSystemAgent,
                                              boolean doNotThrowExceptionsWhenPossible,
                                              boolean batchMode) {
        try {
            // Collects the set of retrieving ways used across all test objects, so the common
            // scenarios cover every way in use on this agent.
            Set<ProMessagesRetrievingWay> proMessagesRetrievingWays = ProMessagesRetrievingWayResolver.resolveList(testSystemAgent, testIntegrationObjects);
            xiSenderScenarioManagementService.checkAndUpdateIfNeedsCommonMigrationHelperScenarios(testSystemAgent, proMessagesRetrievingWays);
        } catch (Exception ex) {
            String errorMsg = format(
                "Error occurred while updating common migration helper scenario on %s:\n%s",
                testSystemAgent.getSystemId(),
                getMessage(ex)
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            log.warn(errorMsg, ex);
            if (doNotThrowExceptionsWhenPossible) {
                // In lenient mode this return skips every later phase for this agent, so no
                // requests are sent and no failed ids are recorded.
                return;
            }
            throw new ApplicationException(join(testCaseRunningContext.getErrorMessages(), ",\n"));
        }

        // For agents flagged for only manual module and logging configuration updates, the work
        // stops after the common scenarios.
        if (testSystemAgent.getDeserializedAdditionalData().isOnlyManualModulesAndLoggingConfigurationUpdate()) {
            return;
        }

        try {
            //object ids for which update scenario requests will be created
            //we will use this set to determine integration objects, for which scenario update failed
            Set<String> testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated = new HashSet<>();
            // Gathers the per-object logging and module requests, plus the agent ids to
            // synchronize, into a single request for this agent.
            ScenarioPreparationRequest scenarioPreparationRequest = new ScenarioPreparationRequest();
            List<IntegrationObject> integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated = new ArrayList<>();

            for (IntegrationObject testIntegrationObject : testIntegrationObjects) {
                ProIntegrationObjectData proIntegrationObjectData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystemAgent, testIntegrationObject);

                // Substitution applies only to ICOs with BEST_EFFORT processing. With mock data,
                // receivers are always substituted. Without a test configuration, or without mock
                // data, they are substituted only if any linked test case has confidential data.
                boolean receiverChannelsWillBeSubstituted = false;
                if (IntegrationObjectType.ICO.equals(testIntegrationObject.getObjectType()) &&
                    BEST_EFFORT.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType())
                ) {
                    if (testIntegrationObject.getTestConfiguration() == null || !testIntegrationObject.getTestConfiguration().isTestWithMockData()) {
                        // The labelled block lets the scan stop at the first confidential test
                        // case, since one match decides the outcome.
                        label:
                        {
                            // Every such ICO must have an entry in testObjectIdToTestCaseIdsMap,
                            // and each listed test case id must be present in the context's test
                            // case map.
                            List<String> testCaseIds = testObjectIdToTestCaseIdsMap.get(testIntegrationObject.getId());
                            for (String testCaseId : testCaseIds) {
                                TestCase testCase = testCaseRunningContext.getTestCaseMap().get(testCaseId);
                                if (testCase.isHasConfidentialData()) {
                                    //for confidential ICOs with BEST EFFORT processing type we need to substitute all receiver channels
                                    // if we don't use mock data
                                    receiverChannelsWillBeSubstituted = true;
                                    scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                                    break label;
                                }
                            }
                        }
                    } else {
                        receiverChannelsWillBeSubstituted = true;
                        scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                    }
                }

                // Substituted objects get GarravanIRT BE channels instead of a logging or module
                // request. Their ids are not queued, so a failed update is never reported for
                // them.
                if (receiverChannelsWillBeSubstituted) {
                    integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated.add(testIntegrationObject);
                } else {
                    // Every non-substituted id is recorded here, whether or not a request is added
                    // below. Later, the failed ids are this set minus the ids that the result
                    // reports as updated.
                    testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated.add(testIntegrationObject.getId());

                    // The logging-configuration request is chosen when messages come from the PI
                    // message log and a logging configuration exists, either in the object's own
                    // model or in a related wildcard sender ICO. Otherwise, a module request is
                    // chosen for the SAP log module or agent component ways. In all other cases no
                    // request is added.
                    if (
                        proMessagesRetrievingWay.isPiMessageLog() &&
                            (proIntegrationObjectData.isLoggingConfigurationPresentedInModel() ||
                                integrationObjectService.isLoggingConfigurationPresentedInRelatedWildcardSenderIco(testIntegrationObject, testSystemAgent.getOrganizationId())
                            )
                    ) {
                        UpdateLoggingConfigurationRequest updateLoggingConfigurationRequest = new UpdateLoggingConfigurationRequest();
                        updateLoggingConfigurationRequest.setAgentId(testSystemAgent.getId());
                        updateLoggingConfigurationRequest.setIntegrationObjectId(testIntegrationObject.getId());
                        updateLoggingConfigurationRequest.setActivateChangeList(testCaseRunningContext.isActivateChangeList());

                        scenarioPreparationRequest.getRequests().add(updateLoggingConfigurationRequest);
                        scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                    } else if (proMessagesRetrievingWay.isSapLogModuleOrAgentComponent()) {
                        AddProModuleRequest addProModuleRequest = new AddProModuleRequest();
                        addProModuleRequest.setAgentId(testSystemAgent.getId());
                        addProModuleRequest.setIntegrationObjectId(testIntegrationObject.getId());
                        //the 3rd stage module is added only when testing with mock data
                        if (testIntegrationObject.getTestConfiguration() != null && testIntegrationObject.getTestConfiguration().isTestWithMockData()) {
                            addProModuleRequest.setAdd3rdStageModule(true);
                        }
                        // Module requests from this path always touch only the receiver side.
                        // Password-protected channels are updated according to the object's own
                        // setting.
                        addProModuleRequest.setUpdateReceiverSideOnly(true);
                        addProModuleRequest.setUpdateChannelsWithPassword(proIntegrationObjectData.getDeserializedAdditionalData().getUpdateChannelsWithPassword());
                        addProModuleRequest.setActivateChangeList(testCaseRunningContext.isActivateChangeList());

                        scenarioPreparationRequest.getRequests().add(addProModuleRequest);
                        scenarioPreparationRequest.getAgentIdsToSynchronize().add(testSystemAgent.getId());
                    }
                }
            }

            // Runs before the request is sent. A failure here is handled like the common-scenario
            // failure: the error is recorded, then the method either returns in lenient mode or
            // throws.
            if (isNotEmpty(integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated)) {
                //GarravanIRT BE channels should be created before migration helper scenario update
                try {
                    beScenarioManagementService.createGarravanIrtBeChannels(integrationObjectsForWhichGarravanIrtBeChannelsShouldBeCreated, testSystemAgent, batchMode);
                } catch (Exception ex) {
                    String errorMsg = format(
                        "Error occurred while creating/updating GarravanIRT BE channels on %s:\n%s",
                        testSystemAgent.getSystemId(),
                        getMessage(ex)
                    );
                    testCaseRunningContext.getErrorMessages().add(errorMsg);
                    log.warn(errorMsg, ex);
                    if (doNotThrowExceptionsWhenPossible) {
                        return;
                    }
                    throw new ApplicationException(join(testCaseRunningContext.getErrorMessages(), ",\n"));
                }
            }

            // The request is sent only when it holds at least one request. Agent ids to
            // synchronize, added alone by the substitution branch, do not trigger a send.
            if (!scenarioPreparationRequest.getRequests().isEmpty()) {
                // A random id correlates this send with its entry in the Hazelcast result map.
                String requestId = UUID.randomUUID().toString();
                Map<String, Object> headers = new HashMap<>();
                headers.put("requestId", requestId);
                headers.put("organizationId", testSystemAgent.getOrganizationId());
                headers.put("executedBy", userSearchService.retrieveCurrentUserTechnicalId(batchMode));
                headers.put("manualRequest", Boolean.FALSE);
                headers.put("batchMode", batchMode);

                // Sent InOut to a direct endpoint. Whatever the route replies is discarded, and
                // completion is detected only through the polling below.
                producerTemplate.sendBodyAndHeaders(
                    "direct:integrationScenarioPreparationRoute",
                    ExchangePattern.InOut,
                    scenarioPreparationRequest,
                    headers
                );

                //waiting for scenarios update finish
                long startTime = System.currentTimeMillis();
                // The timeout is 600000 ms, which is ten minutes. With a 5000 ms sleep before each
                // check, that allows about 120 polls. The elapsed time is checked before the
                // sleep, so the last poll can end a few seconds past the limit.
                long timeout = 600000;
                boolean scenariosUpdateIsFinished = false;

                ScenarioPreparationResult scenarioPreparationResult = null;
                while (!scenariosUpdateIsFinished && System.currentTimeMillis() - startTime < timeout) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        // Restores the thread's interrupt status and keeps polling, instead of
                        // abandoning the wait.
                        Thread.currentThread().interrupt();
                        log.warn("Interrupted exception occurred while waiting for scenarios update result: " + ex.getMessage(), ex);
                    }

                    IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
                    // The code expects the route to have stored an entry under requestId by the
                    // first check, since isFinished is called on it directly.
                    scenarioPreparationResult = scenarioPreparationResultMap.get(requestId);

                    if (scenarioPreparationResult.isFinished()) {
                        scenariosUpdateIsFinished = true;

                        Set<String> successfullyUpdatedIntObjectIds = scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds();

                        // Limits the reload to objects in this call's list. For example, if {a, b,
                        // x} were updated and the list holds {a, b, c}, only a and b are searched.
                        List<String> integrationObjectIdsForSearch = ListUtils.intersection(
                            new ArrayList<>(successfullyUpdatedIntObjectIds),
                            getValuesList(testIntegrationObjects, AbstractEntity::getId)
                        );

                        if (isNotEmpty(integrationObjectIdsForSearch)) {
                            IntegrationObjectSearchCriteria integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects = new IntegrationObjectSearchCriteria(
                                testSystemAgent.getOrganizationId()
                            );
                            integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setIntegrationObjectIds(integrationObjectIdsForSearch);
                            // Object data and test configuration are loaded, so the replacements
                            // carry the same details that later steps read from the originals.
                            integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setInitObjectData(Boolean.TRUE);
                            integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects.setInitTestConfiguration(Boolean.TRUE);

                            List<IntegrationObject> foundSuccessfullyUpdatedIntObjects = integrationObjectSearchService.searchByCriteria(
                                integrationObjectSearchCriteriaForSuccessfullyUpdatedObjects,
                                batchMode
                            );
                            List<String> foundSuccessfullyUpdatedIntObjectsIds = getValuesList(foundSuccessfullyUpdatedIntObjects, AbstractEntity::getId);

                            //replace updated integration objects with their freshly loaded versions
                            testIntegrationObjects.removeIf(integrationObject -> foundSuccessfullyUpdatedIntObjectsIds.contains(integrationObject.getId()));
                            // Reloaded objects are appended at the end, so the list order changes.
                            // Objects the search does not return keep their old versions.
                            testIntegrationObjects.addAll(foundSuccessfullyUpdatedIntObjects);
                        }

                        // For example, if requests were created for {a, c} and {a, b} succeeded,
                        // then c is added. This runs only once a finished result is seen.
                        intObjectIdsWhichFailedDuringScenariosUpdate.addAll(
                            subtract(testIntegrationObjectIdsForWhichScenarioUpdateRequestsWereCreated, successfullyUpdatedIntObjectIds)
                        );
                    }
                }

                if (!scenariosUpdateIsFinished) {
                    // Thrown inside the outer try, so the catch below wraps it like any other
                    // failure.
                    throw new ApplicationException(format(
                        "Test running failed on %s due to scenarios update timeout (scenarios update request id %s)",
                        testSystemAgent.getSystemId(),
                        requestId
                    ));
                }

                // A result-level error fails the whole run for this agent, even though per-object
                // failures have already been recorded above.
                if (isNotEmpty(scenarioPreparationResult.getErrorMessage())) {
                    throw new ApplicationException(format(
                        "Test running failed on %s due to scenarios update failure (scenarios update request id %s): %s",
                        testSystemAgent.getSystemId(),
                        requestId,
                        scenarioPreparationResult.getErrorMessage()
                    ));
                }
            }

            if (isNotEmpty(intObjectIdsWhichFailedDuringScenariosUpdate)) {
                // The set is owned by the caller, so it can also hold ids added by earlier calls.
                log.warn("Scenarios update failed for these integration objects: {}.", intObjectIdsWhichFailedDuringScenariosUpdate);
            }
        } catch (Exception ex) {
            String errorMsg = format(
                "Error occurred while updating scenarios on %s:\n%s",
                testSystemAgent.getSystemId(),
                getMessage(ex)
            );
            testCaseRunningContext.getErrorMessages().add(errorMsg);
            // This log line omits the exception text, which the stack trace already carries; the
            // context message includes it.
            log.warn(format("Error occurred while updating scenarios on %s", testSystemAgent.getSystemId()), ex);
            if (doNotThrowExceptionsWhenPossible) {
                return;
            }
            // In strict mode these two exception types are rethrown unchanged, so callers can tell
            // them apart. Every other exception is wrapped into one ApplicationException with all
            // collected messages.
            if (ex instanceof ModuleWithPwdChangeException || ex instanceof LicenseException) {
                throw ex;
            }
            throw new ApplicationException(join(testCaseRunningContext.getErrorMessages(), ",\n"));
        }
    }

    /**
     * Decides whether sender modules or a transmission number module are needed. If neither is
     * needed, it returns false without touching anything. Otherwise it updates one special
     * migration helper scenario per distinct object pair and stores the resulting sender channel
     * id for each test case. It returns true if any update activated a change list.
     */
    boolean prepareSpecialTestingScenario(TestCaseRunningContext testCaseRunningContext,
                                          IntegrationObject testIntegrationObject,
                                          Agent testSystem,
                                          String senderScenarioId,
                                          List<String> testCaseIds
    ) {
        boolean atLeastOneSpecialTestingScenarioUpdated = false;

        IntegrationObject.TestConfiguration testConfiguration = testIntegrationObject.getTestConfiguration();
        ProIntegrationObjectData testObjectAdditionalData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        ProIntegrationObjectData.AdditionalData additionalData = testObjectAdditionalData.getDeserializedAdditionalData();
        // When senderScenarioId is given, the sender channel comes from that object, which must
        // then be present in the context's integration object map. Otherwise it comes from the
        // test object's own additional data.
        ChannelInfo senderChannel = senderScenarioId == null ? additionalData.getSenderChannel()
            : testCaseRunningContext.getIntegrationObjectMap().get(senderScenarioId).getConcreteObjectData(ProIntegrationObjectData.class)
            .getDeserializedAdditionalData().getSenderChannel();

        boolean testWithSenderModules;
        boolean testWithTransmissionNumberModule;

        //test configuration can be null
        if (testConfiguration == null) {
            testWithSenderModules = senderChannel != null && senderChannel.isHasCustomOrEdiModules();
            testWithTransmissionNumberModule = false;
        } else {
            if (testConfiguration.isTestWithOrWithoutModulesAutomatically()) {
                ProMessagesRetrievingWay testObjectMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(testSystem, testIntegrationObject);
                testWithSenderModules = senderChannel != null && senderChannel.isHasCustomOrEdiModules()
                    // for ICOs with PI Message logs we don't need special migration helper scenarios
                    && testObjectMessagesRetrievingWay != PI_MESSAGE_LOG;
            } else {
                testWithSenderModules = testConfiguration.isTestWithAgentSenderModules();
            }

            testWithTransmissionNumberModule = testConfiguration.isTestWithTransmissionNumberModule();
        }

        if (!testWithSenderModules && !testWithTransmissionNumberModule) {
            return false;
        }

        final boolean finalTestWithSenderModules = testWithSenderModules;
        final boolean finalTestWithTransmissionNumberModule = testWithTransmissionNumberModule;

        // Keyed by "agentObjectId|testObjectId", so each pair is updated once. For example, two
        // test cases using the same agent object cause one service call, and both get the same
        // channel id.
        Map<String, CommunicationChannelID> alreadyProcessedScenarios = new HashMap<>();

        for (String testCaseId : testCaseIds) {
            //declared outside of try block so that they can be used in error logging
            IntegrationObject agentIntegrationObjectForXiScenarioUpdate = null;
            IntegrationObject testIntegrationObjectForXiScenarioUpdate = null;

            try {
                // With no sender scenario, each test case's own agent object is used. Its id must
                // be present in the context's integration object map.
                if (senderScenarioId == null) {
                    agentIntegrationObjectForXiScenarioUpdate = testCaseRunningContext.getIntegrationObjectMap()
                        .get(testCaseRunningContext.getTestCaseMap().get(testCaseId).getAgentObjectId());
                    testIntegrationObjectForXiScenarioUpdate = testIntegrationObject;
                } else {
                    agentIntegrationObjectForXiScenarioUpdate = testCaseRunningContext.getIntegrationObjectMap().get(senderScenarioId);
                    // With a sender scenario, both sides are the sender scenario object, so the
                    // key is "s|s" and all test cases share a single update.
                    testIntegrationObjectForXiScenarioUpdate = agentIntegrationObjectForXiScenarioUpdate;
                }

                String processedScenarioKey = agentIntegrationObjectForXiScenarioUpdate.getId() + '|' + testIntegrationObjectForXiScenarioUpdate.getId();

                CommunicationChannelID xiSenderChannelId = null;
                if (!alreadyProcessedScenarios.containsKey(processedScenarioKey)) {
                    UpdateSpecialTestingScenarioResult updateSpecialTestingScenarioResult = xiSenderScenarioManagementService.checkAndUpdateIfNeedsSpecialMigrationHelperScenario(
                        testSystem,
                        testIntegrationObjectForXiScenarioUpdate,
                        agentIntegrationObjectForXiScenarioUpdate,
                        finalTestWithSenderModules,
                        finalTestWithTransmissionNumberModule
                    );

                    xiSenderChannelId = updateSpecialTestingScenarioResult.getCommunicationChannelID();

                    // Accumulates with OR, so one activated change list makes the whole call
                    // return true.
                    atLeastOneSpecialTestingScenarioUpdated = atLeastOneSpecialTestingScenarioUpdated || updateSpecialTestingScenarioResult.isChangeListWasActivated();

                    // Only successful updates are cached. A pair that failed is tried again by the
                    // next test case that uses it.
                    alreadyProcessedScenarios.put(processedScenarioKey, xiSenderChannelId);
                } else {
                    xiSenderChannelId = alreadyProcessedScenarios.get(processedScenarioKey);
                }

                // The key uses the original test object's id, even when the update was done
                // through the sender scenario object.
                testCaseRunningContext.getTestCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap().put(
                    new ImmutablePair<>(testCaseId, testIntegrationObject.getId()),
                    xiSenderChannelId
                );
            } catch (Exception ex) {
                // A failure affects only this test case. It is logged and not added to the
                // context's errors, no channel id is stored for it, and the loop continues.
                log.error(
                    format(
                        "Couldn't update special Migration Helper scenario for test integration object %s and agent integration object %s: %s",
                        testIntegrationObjectForXiScenarioUpdate == null ? null : testIntegrationObjectForXiScenarioUpdate.getObjectData().getTitle(),
                        agentIntegrationObjectForXiScenarioUpdate == null ? null : agentIntegrationObjectForXiScenarioUpdate.getObjectData().getTitle(),
                        getMessage(ex)
                    ),
                    ex
                );
            }
        }
        return atLeastOneSpecialTestingScenarioUpdated;
    }

    /**
     * Finds agent objects, across all test cases, that carry a serialized sender module process
     * id. It fetches those configuration store entries in one search and loads each payload into
     * the matching agent's PRO data. Agents without PRO data or without a process id are left as
     * they are.
     */
    void enrichPiIntegrationObjectsWithSenderModuleProcess(TestCaseRunningContext testCaseRunningContext, String organizationId) {
        //key - agent integration object id
        //value - serialized sender module process id
        Map<String, String> agentProIntegrationObjectIdToSenderModuleProcessIdMap = new HashMap<>();

        //key - serialized sender module process id
        //value - agent integration object
        Map<String, IntegrationObject> senderModuleProcessIdToAgentProIntegrationObjectMap = new HashMap<>();

        for (TestCase testCase : testCaseRunningContext.getTestCaseMap().values()) {
            // Every test case's agent object id must resolve in the context's integration object
            // map.
            IntegrationObject agentIntegrationObject = testCaseRunningContext.getIntegrationObjectMap().get(testCase.getAgentObjectId());
            if (agentIntegrationObject.getProObjectDataId() != null) {
                ProIntegrationObjectData proIntegrationObjectData = agentIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                if (proIntegrationObjectData.getSerializedSenderModuleProcessId() != null) {
                    agentProIntegrationObjectIdToSenderModuleProcessIdMap.put(agentIntegrationObject.getId(), proIntegrationObjectData.getSerializedSenderModuleProcessId());
                    // If two agents share the same process id, the reverse map keeps only the last
                    // one, so only that agent is enriched from the entry.
                    senderModuleProcessIdToAgentProIntegrationObjectMap.put(proIntegrationObjectData.getSerializedSenderModuleProcessId(), agentIntegrationObject);
                }
            }
        }

        // Returns early when no agent has a process id, so no search is issued with an empty id
        // list.
        if (isEmpty(agentProIntegrationObjectIdToSenderModuleProcessIdMap.values())) {
            return;
        }

        ExternalConfigurationStoreEntrySearchCriteria moduleProcessEntrySearchCriteria = new ExternalConfigurationStoreEntrySearchCriteria(organizationId);
        moduleProcessEntrySearchCriteria.setExternalConfigurationStoreEntryIds(new ArrayList<>(agentProIntegrationObjectIdToSenderModuleProcessIdMap.values()));

        externalConfigurationStoreEntryDao.searchByCriteria(moduleProcessEntrySearchCriteria).forEach(moduleProcessEntry -> {
            // The entry's id is used to find its agent, which relies on each returned entry id
            // being one of the requested process ids.
            ProIntegrationObjectData proAgentIntObjectData = senderModuleProcessIdToAgentProIntegrationObjectMap.get(moduleProcessEntry.getId())
                    .getConcreteObjectData(ProIntegrationObjectData.class);
            try {
                proAgentIntObjectData.setSerializedSenderModuleProcess(moduleProcessEntry.getPayload());
                proAgentIntObjectData.deserializeSenderModuleProcess();
            } catch (Exception ex) {
                // A failed deserialization is logged and skipped. The raw payload set just before
                // it stays on the object, and the other entries are still processed.
                log.error(format("Couldn't deserialize module process entry %s for integration object %s: %s", moduleProcessEntry.getId(), proAgentIntObjectData.getTitle(), getMessage(ex)), ex);
            }
        });

    }


}
