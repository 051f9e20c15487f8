/*
 * Bean methods called in sequence by a Camel route, each taking its input from the message body
 * and the requestId, organizationId and batchMode headers. The shared state is one
 * ScenarioPreparationResult per request id in a Hazelcast map:
 * createScenarioPreparationResultEntry must run first, because every later step throws when the
 * entry is missing. Changes to the stored entry go through processWithResult, which holds the map
 * lock of that id, while the request and result objects passed along the route carry the loaded
 * agents and integration objects between steps. Synchronization requests carry the request id in
 * their finished-event headers, which is how processSynchronizationResult and
 * finishScenariosPreparation find the entry again.
 */
package com.garravan.irt.testing.scenariopreparation;

import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.dto.ChangeListID;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.AddOrRemoveProModuleRequest;
import com.garravan.irt.testing.api.scenariopreparation.pi.ScenarioPreparationRequest;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Steps of IntegrationScenarioPreparationRouter: registers the preparation result in the Hazelcast
 * map "scenarioPreparationResultMap" (polled by the callers under the request id), synchronizes the
 * agents of the requests, runs the scenario updates (PI modules, logging configuration, API proxy
 * policies), activates the PI change lists, starts the post synchronization and finishes the result.
 */
@Slf4j
@Service("integrationScenarioPreparationService")
@RequiredArgsConstructor
public class IntegrationScenarioPreparationService {

    /**
     * Map name shared by all members; a key exists only after createScenarioPreparationResultEntry
     * has run for that request id.
     */
    public static final String SCENARIO_PREPARATION_RESULT_MAP = "scenarioPreparationResultMap";
    /**
     * Set only on the initial synchronization requests, so only their finished events are sent to
     * this seda endpoint.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:integrationScenarioPreparationAfterInitialSynchronization";

    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final ChangeListClient changeListClient;
    private final HazelcastInstance hazelcastInstance;

    public ScenarioPreparationRequest createScenarioPreparationResultEntry(@Body ScenarioPreparationRequest scenarioPreparationRequest,
                                                                           @Header("requestId") String requestId,
                                                                           @Header("organizationId") String organizationId,
                                                                           @Header("executedBy") String executedBy,
                                                                           @Header("manualRequest") Boolean manualRequest) {
        log.debug("#createScenarioPreparationResultEntry: requestId={}, request={}", requestId, scenarioPreparationRequest);
        ScenarioPreparationResult scenarioPreparationResult = new ScenarioPreparationResult(requestId, organizationId);
        scenarioPreparationResult.setExecutedBy(executedBy);
        // A missing manualRequest header counts as false.
        scenarioPreparationResult.setManualRequest(Boolean.TRUE.equals(manualRequest));
        scenarioPreparationResult.getAgentIdsToSynchronize().addAll(scenarioPreparationRequest.getAgentIdsToSynchronize());
        // One result item per request entry, in request order, each tagged with the owning request
        // id.
        for (ScenarioUpdateRequest request : scenarioPreparationRequest.getRequests()) {
            scenarioPreparationResult.getResultItems().add(new ScenarioPreparationResult.ScenarioUpdateResultItem(requestId, request));
        }
        // A plain put without the lock: it creates the entry and would overwrite one already
        // stored under the same id.
        getResultMap().put(requestId, scenarioPreparationResult);
        // The request is returned unchanged so the route keeps it as the body.
        return scenarioPreparationRequest;
    }

    /**
     * Loads the agent of every request entry (same organization only).
     */
    public ScenarioPreparationRequest initializeAgentModel(@Body ScenarioPreparationRequest scenarioPreparationRequest,
                                                           @Header("organizationId") String organizationId,
                                                           @Header("batchMode") Boolean batchMode) {
        log.debug("#initializeAgentModel: {}", scenarioPreparationRequest);
        Map<String, Agent> agents = new LinkedHashMap<>();
        for (ScenarioUpdateRequest request : scenarioPreparationRequest.getRequests()) {
            // Each agent id is looked up once: requests on agents A, A and B cause two lookups,
            // and the second A request reuses the cached agent.
            Agent agent = agents.computeIfAbsent(request.getAgentId(), agentId -> {
                Agent foundAgent = agentDao.getByIdAndOrganizationId(agentId, organizationId, Boolean.TRUE.equals(batchMode));
                // An agent of another organization is not found either; the exception stops this
                // step for all requests.
                if (foundAgent == null) {
                    throw new ApplicationException(format("Cannot find Agent by id %s", agentId));
                }
                return foundAgent;
            });
            request.setAgent(agent);
        }
        return scenarioPreparationRequest;
    }

    /**
     * One synchronization per agent of the requests, reporting back to the seda route of this
     * preparation. The agents are registered as related synchronization requests of the result.
     */
    public List<CttSynchronizationRequest> createInitialSynchronizationRequests(@Body ScenarioPreparationRequest scenarioPreparationRequest,
                                                                                @Header("requestId") String requestId) {
        log.debug("#createInitialSynchronizationRequests: requestId={}", requestId);
        Map<String, Agent> agents = new LinkedHashMap<>();
        // putIfAbsent keeps the first agent seen per id, and the linked map keeps first-seen
        // order, so one synchronization per distinct agent is built in request order.
        scenarioPreparationRequest.getRequests().forEach(request -> agents.putIfAbsent(request.getAgentId(), request.getAgent()));
        List<CttSynchronizationRequest> synchronizationRequests = new ArrayList<>();
        for (Agent agent : agents.values()) {
            CttSynchronizationRequest synchronizationRequest = createSynchronizationRequest(agent, requestId);
            // The destination is added here and not in createSynchronizationRequest, so post
            // synchronizations never report to the initial seda route.
            synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
            );
            synchronizationRequests.add(synchronizationRequest);
        }
        // The stage and the agent ids are stored before the requests are returned to the route, so
        // the entry names the agents before any synchronization can finish.
        processWithResult(requestId, scenarioPreparationResult -> {
            scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.INITIAL_SYNCHRONIZATION);
            scenarioPreparationResult.getRelatedSynchronizationRequests().addAll(agents.keySet());
        });
        return synchronizationRequests;
    }

    /**
     * Counts the agent of the finished synchronization and returns the result.
     */
    public ScenarioPreparationResult processSynchronizationResult(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResult: {}", synchronizationFinishedEvent);
        // The id is the event header set by createSynchronizationRequest; an event without it
        // cannot be matched to any entry.
        String requestId = fetchRequestId(synchronizationFinishedEvent);
        if (requestId == null) {
            throw new ApplicationException(format("Synchronization %s carries no scenario preparation request id", synchronizationFinishedEvent.getSynchronizationId()));
        }
        // Without a synchronization result no agent is counted, but the entry is still written
        // back and returned.
        String agentId = synchronizationFinishedEvent.getSynchronizationResult() == null ? null : synchronizationFinishedEvent.getSynchronizationResult().getAgentId();
        return processWithResult(requestId, scenarioPreparationResult -> {
            if (agentId != null) {
                scenarioPreparationResult.getFinishedSynchronizationRequests().add(agentId);
            }
        });
    }

    /**
     * Loads the integration object (with related objects) of every request entry and resolves the
     * scenario type, the PI messages retrieving way and the module type.
     */
    public ScenarioPreparationResult initSourceIntegrationObjectModel(@Header("requestId") String requestId,
                                                                      @Header("organizationId") String organizationId,
                                                                      @Header("batchMode") Boolean batchMode) {
        log.debug("#initSourceIntegrationObjectModel: requestId={}", requestId);
        // Read without the lock; the loaded models are set on this object and reach the stored
        // entry only when setScenarioUpdateStageAndReturnResultEntry merges the items.
        ScenarioPreparationResult scenarioPreparationResult = getResult(requestId);
        Map<String, Agent> agents = new LinkedHashMap<>();
        for (ScenarioPreparationResult.ScenarioUpdateResultItem item : scenarioPreparationResult.getResultItems()) {
            ScenarioUpdateRequest request = item.getRequestEntry();
            try {
                // Reuses the agent set by initializeAgentModel and otherwise looks it up once per
                // id; this lookup has no null check, so a missing agent stays null and enrichment
                // later skips the item.
                Agent agent = request.getAgent() != null ? request.getAgent()
                    : agents.computeIfAbsent(request.getAgentId(), agentId -> agentDao.getByIdAndOrganizationId(agentId, organizationId, Boolean.TRUE.equals(batchMode)));
                request.setAgent(agent);
                // Any exception for one item marks only that item failed; the loop goes on with
                // the next.
                IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(
                    request.getIntegrationObjectId(), organizationId
                );
                request.setIntegrationObject(integrationObject);
                // Related objects are copied into a new list only when the object has PI data with
                // related objects; otherwise the request's list is left as it was.
                if (integrationObject.getProObjectDataId() != null) {
                    ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
                    if (proIntegrationObjectData != null && proIntegrationObjectData.getRelatedObjects() != null) {
                        request.setAdditionalIntegrationObjects(new ArrayList<>(proIntegrationObjectData.getRelatedObjects()));
                    }
                }
            } catch (Exception ex) {
                // When the lookup itself throws, the integration object stays unset, which is what
                // drops this item from the update list later.
                item.setSuccessful(false);
                item.setErrorMessage(ExceptionUtils.getMessage(ex));
                log.warn("Couldn't load integration object {} of scenario preparation {}: {}", request.getIntegrationObjectId(), requestId, ExceptionUtils.getMessage(ex));
            }
        }
        return scenarioPreparationResult;
    }

    public ScenarioPreparationResult enrichRequestsWithIntegrationObjectModel(@Body ScenarioPreparationResult scenarioPreparationResult) {
        log.debug("#enrichRequestsWithIntegrationObjectModel: {}", scenarioPreparationResult.getRequestId());
        for (ScenarioPreparationResult.ScenarioUpdateResultItem item : scenarioPreparationResult.getResultItems()) {
            ScenarioUpdateRequest request = item.getRequestEntry();
            IntegrationObject integrationObject = request.getIntegrationObject();
            // Only items with a loaded object on a PRO agent are enriched; the rest pass through
            // unchanged.
            if (integrationObject == null || request.getAgent() == null || request.getAgent().getPlatform() != Platform.PRO) {
                continue;
            }
            // ICO objects get the ICO scenario type; every other object type gets CLASSIC.
            request.setScenarioType(integrationObject.getObjectType() == IntegrationObjectType.ICO
                ? IntegrationConstants.ScenarioType.ICO : IntegrationConstants.ScenarioType.CLASSIC);
            ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWayResolver.resolve(request.getAgent(), integrationObject);
            request.setProMessagesRetrievingWay(proMessagesRetrievingWay);
            // A module type the caller set is kept; otherwise SAP_LOG_MODULE retrieval picks the
            // SAP log module and any other way picks the IRT module.
            if (request instanceof AddOrRemoveProModuleRequest moduleRequest && moduleRequest.getModuleType() == null) {
                moduleRequest.setModuleType(proMessagesRetrievingWay == ProMessagesRetrievingWay.SAP_LOG_MODULE
                    ? IntegrationConstants.ModuleType.SAP_LOG_MODULE : IntegrationConstants.ModuleType.IRT_MODULE);
            }
        }
        return scenarioPreparationResult;
    }

    /**
     * Stores the enriched entry under the SCENARIO_UPDATE stage and returns it, with only the items
     * whose integration object could be loaded left for the update (failed items are kept in the
     * stored result).
     */
    public ScenarioPreparationResult setScenarioUpdateStageAndReturnResultEntry(@Body ScenarioPreparationResult scenarioPreparationResult) {
        log.debug("#setScenarioUpdateStageAndReturnResultEntry: {}", scenarioPreparationResult.getRequestId());
        // Under the lock the stored stage changes and each item, with its failure flag and loaded
        // models, replaces its match in the stored list.
        processWithResult(scenarioPreparationResult.getRequestId(), storedResult -> {
            storedResult.setStage(ScenarioPreparationResult.Stage.SCENARIO_UPDATE);
            scenarioPreparationResult.getResultItems().forEach(storedResult::updateResultItemInTheList);
        });
        // The returned body gets the same stage, since the route goes on with it rather than the
        // stored entry.
        scenarioPreparationResult.setStage(ScenarioPreparationResult.Stage.SCENARIO_UPDATE);
        // Removed only after storing, so failed items stay reported in the map but are not
        // updated.
        scenarioPreparationResult.getResultItems().removeIf(item -> item.getRequestEntry().getIntegrationObject() == null);
        return scenarioPreparationResult;
    }

    public void doCatchScenariosUpdateFailure(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem, Exchange exchange) {
        // Camel puts the handled exception in this exchange property; without it the item reports
        // Unknown error.
        Throwable exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        String errorMessage = exception == null ? "Unknown error" : ExceptionUtils.getMessage(exception);
        log.debug("#doCatchScenariosUpdateFailure: {}, {}", scenarioUpdateResultItem, errorMessage);
        scenarioUpdateResultItem.setSuccessful(false);
        scenarioUpdateResultItem.setErrorMessage(errorMessage);
        // The item carries its owner request id, so no requestId header is needed to find the
        // entry.
        processWithResult(scenarioUpdateResultItem.getOwnerRequestId(), result -> result.updateResultItemInTheList(scenarioUpdateResultItem));
    }

    /**
     * Activates the PI change list of each agent whose requests asked for it.
     */
    public void activateChangelistIfNeeds(@Header("requestId") String requestId) {
        log.debug("#activateChangelistIfNeeds: requestId={}", requestId);
        ScenarioPreparationResult scenarioPreparationResult = getResult(requestId);
        List<String> errors = new ArrayList<>();
        for (Map.Entry<String, String> entry : scenarioPreparationResult.getAgentIdToChangeListId().entrySet()) {
            // Only agents flagged TRUE are activated; a missing or false flag skips the change
            // list.
            if (!Boolean.TRUE.equals(scenarioPreparationResult.getAgentIdToActivateChangeList().get(entry.getKey()))) {
                continue;
            }
            // Loaded by id alone, without an organization filter.
            Agent agent = agentDao.getById(entry.getKey());
            ChangeListID changeListID = new ChangeListID();
            changeListID.setChangeListID(entry.getValue());
            // Each activation is tried on its own: if agent A fails and B succeeds, B stays
            // activated and the error for A is thrown after the loop.
            try {
                changeListClient.activate(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), changeListID);
            } catch (Exception ex) {
                // Directory errors get the formatted text from ExceptionHandler with an activation
                // prefix; any other exception gives its plain message.
                String message = ex instanceof com.garravan.integration.directory.exception.DirectoryOperationException directoryOperationException
                    ? ExceptionHandler.handleDirectoryOperationException(directoryOperationException, "Error occurred while activating change list:")
                    : ExceptionUtils.getMessage(ex);
                errors.add(format("%s: %s", agent.getSystemId(), message));
            }
        }
        if (!errors.isEmpty()) {
            throw new ApplicationException(format("Change list activation failed: %s", String.join("; ", errors)));
        }
    }

    /**
     * Synchronizations after the update for the agents named by the request and those whose
     * objects were changed.
     */
    public List<CttSynchronizationRequest> createPostSynchronizationRequests(@Header("requestId") String requestId) {
        log.debug("#createPostSynchronizationRequests: requestId={}", requestId);
        // The stage is set under the lock, and the stored version it returns supplies both agent
        // sources below.
        ScenarioPreparationResult scenarioPreparationResult = processWithResult(requestId,
            result -> result.setStage(ScenarioPreparationResult.Stage.POST_SYNCHRONIZATION));
        // The linked set removes duplicates: requested [A] with flags {A: true, B: true, C: false}
        // gives A then B.
        Set<String> agentIds = new LinkedHashSet<>(scenarioPreparationResult.getAgentIdsToSynchronize());
        scenarioPreparationResult.getAgentIdToNeedToPerformPostSynchronization().forEach((agentId, needed) -> {
            if (Boolean.TRUE.equals(needed)) {
                agentIds.add(agentId);
            }
        });
        List<CttSynchronizationRequest> synchronizationRequests = new ArrayList<>();
        for (String agentId : agentIds) {
            Agent agent = agentDao.getById(agentId);
            // An agent deleted since the update is skipped without an error.
            if (agent != null) {
                synchronizationRequests.add(createSynchronizationRequest(agent, requestId));
            }
        }
        return synchronizationRequests;
    }

    /**
     * Marks the result finished, with the route's error message when one was set.
     */
    public void finishScenariosPreparation(@Header("requestId") String requestId,
                                           @Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent,
                                           @Header("errorMessage") String errorMessage) {
        // Falls back to the id in the synchronization event header when the requestId header is
        // absent.
        String resolvedRequestId = requestId != null ? requestId : fetchRequestId(synchronizationFinishedEvent);
        log.debug("#finishScenariosPreparation: requestId={}, errorMessage={}", resolvedRequestId, errorMessage);
        if (resolvedRequestId == null) {
            log.error("Scenario preparation can't be finished: request id is unknown. Error: {}", errorMessage);
            // Without an id there is no entry to mark, so the failure is only logged.
            return;
        }
        processWithResult(resolvedRequestId, scenarioPreparationResult -> {
            scenarioPreparationResult.setFinished(true);
            // A null error message leaves any stored message unchanged.
            if (errorMessage != null) {
                scenarioPreparationResult.setErrorMessage(errorMessage);
            }
        });
    }

    private CttSynchronizationRequest createSynchronizationRequest(Agent agent, String requestId) {
        // PRO agents sync the integration directory, API management agents the API management
        // registry, and every other platform gets an empty list.
        List<RegistryType> registryTypes = switch (agent.getPlatform()) {
            case PRO -> List.of(RegistryType.INTEGRATION_DIRECTORY);
            case API_MANAGEMENT -> List.of(RegistryType.API_MANAGEMENT);
            default -> Collections.emptyList();
        };
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequest(registryTypes);
        synchronizationRequest.setAgentId(agent.getId());
        // This header is what later lets processSynchronizationResult and
        // finishScenariosPreparation find the entry.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.SCENARIO_PREPARATION_REQUEST_ID.name(), requestId
        );
        return synchronizationRequest;
    }

    private String fetchRequestId(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        if (synchronizationFinishedEvent == null) {
            return null;
        }
        // Null when the header is missing; a value that is not a String fails on this cast.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.SCENARIO_PREPARATION_REQUEST_ID.name());
    }

    private ScenarioPreparationResult getResult(String requestId) {
        // An unlocked read, used by the steps that only read the entry.
        ScenarioPreparationResult scenarioPreparationResult = getResultMap().get(requestId);
        if (scenarioPreparationResult == null) {
            throw new ApplicationException(format("Scenario preparation result %s is not found", requestId));
        }
        return scenarioPreparationResult;
    }

    /**
     * Changes the stored result under the lock of its request id and returns the stored version.
     */
    private ScenarioPreparationResult processWithResult(String requestId, java.util.function.Consumer<ScenarioPreparationResult> change) {
        IMap<String, ScenarioPreparationResult> resultMap = getResultMap();
        // Waits up to five minutes for the lock of this id; the two messages are reported for a
        // timeout and an interruption.
        ScenarioPreparationResult updated = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            resultMap, requestId,
            (scenarioPreparationResult, synchronizedMap) -> {
                if (scenarioPreparationResult == null) {
                    throw new ApplicationException(format("Scenario preparation result %s is not found", requestId));
                }
                change.accept(scenarioPreparationResult);
                // The change is stored only by this put; changing the object alone does not update
                // the map entry.
                synchronizedMap.put(requestId, scenarioPreparationResult);
                return scenarioPreparationResult;
            },
            5, MINUTES,
            format("Couldn't acquire a lock for ScenarioPreparationResult %s. Time elapsed.", requestId),
            format("Interrupted exception occurred while updating ScenarioPreparationResult %s.", requestId),
            null
        );
        // The function above never returns null, so null here comes from the helper itself.
        if (updated == null) {
            throw new ApplicationException(format("Couldn't update scenario preparation result %s", requestId));
        }
        return updated;
    }

    private IMap<String, ScenarioPreparationResult> getResultMap() {
        // Every call returns the cluster-wide map of this name, so all members see the same
        // entries.
        return hazelcastInstance.getMap(SCENARIO_PREPARATION_RESULT_MAP);
    }
}
