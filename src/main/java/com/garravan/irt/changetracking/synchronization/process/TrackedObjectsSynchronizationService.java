/*
 * Runs one synchronization of an agent over shared Hazelcast state: a map from synchronization id
 * to its result, a map from agent id to its running synchronization, a per-agent waiting queue,
 * and a multimap of per-object results keyed by run and object type. The route first calls
 * createSynchronizationResult. Once the run is registered, startSynchronization fixes the ordered
 * list of object types and seeds the headers that the per-type steps share. For each type, the
 * object steps fill the multimap; then aggregateProcessedObjects and
 * finishSynchronizationResultItems fold those results into the shared result, or
 * processFailedSynchronizationByObjectType marks the type failed. finishSynchronization removes
 * the result, promotes the next queued run and fans out one event per destination request, which
 * consumers check with checkIfSynchronizationIsNotFailed.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.changetracking.synchronization.execution.utils.SynchronizationUtils;
import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Camel bean steps of the CTT synchronization engine (see {@link CttSynchronizationPipeline}):
 * starting a synchronization for an agent, aggregating the per-object results that the object
 * synchronization steps put into the Hazelcast multimap "cttObjectSynchronizationResults", marking
 * object types finished or failed, and finishing a run by notifying the destination routes of every
 * joined request and releasing the agent for the next waiting request.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    /**
     * Event header holding the error of a synchronization that failed as a whole.
     */
    public static final String SYNCHRONIZATION_ERROR_MESSAGE_EVENT_HEADER = "synchronizationErrorMessage";

    /**
     * Agent id to the id of its running synchronization; finishSynchronization moves this marker
     * to the next queued run while holding the agent key lock.
     */
    private static final String AGENT_SYNCHRONIZATIONS_MAP = "cttAgentSynchronizations";
    /**
     * Synchronization id to its shared result; every change after start goes through
     * processSynchronizationResult, and finishSynchronization removes the entry.
     */
    private static final String SYNCHRONIZATION_RESULTS_MAP = "cttAgentSynchronizationResults";
    /**
     * Agent id to the results queued behind the running one; finishSynchronization takes index 0,
     * so the queue is served oldest first.
     */
    private static final String WAITING_QUEUE_MAP = "cttSynchronizationWaitingQueue";
    /**
     * Keyed by the string that SynchronizationUtils builds from the synchronization id and the
     * object type; aggregateProcessedObjects drains one key per type.
     */
    private static final String OBJECT_SYNCHRONIZATION_RESULTS_MULTIMAP = "cttObjectSynchronizationResults";

    private final AgentDao agentDao;
    private final TaggingRuleManagementService taggingRuleManagementService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final HazelcastInstance hazelcastInstance;

    /**
     * Throws when the synchronization behind the finished event failed as a whole or failed for an
     * object type, so the calling process stops instead of working on stale objects. Leaves the
     * message body untouched.
     */
    public void checkIfSynchronizationIsNotFailed(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#checkIfSynchronizationIsNotFailed: {}", synchronizationFinishedEvent);
        // A missing header arrives as null; treating it as an error stops the process rather than
        // letting it carry on with no result.
        if (synchronizationFinishedEvent == null) {
            throw new ApplicationException("Synchronization finished event is not found");
        }
        // The whole-run error is checked before the per-type items, so a run that failed as a
        // whole reports only that message, even when some types also failed.
        Object errorMessage = synchronizationFinishedEvent.getEventHeaders().get(SYNCHRONIZATION_ERROR_MESSAGE_EVENT_HEADER);
        if (errorMessage != null) {
            throw new ApplicationException(String.format("Synchronization %s failed: %s", synchronizationFinishedEvent.getSynchronizationId(), errorMessage));
        }
        CttSynchronizationResult synchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
        if (synchronizationResult == null) {
            throw new ApplicationException(String.format("Result of synchronization %s is not found", synchronizationFinishedEvent.getSynchronizationId()));
        }
        // Collects every failed type so that one exception names them all; for example, two failed
        // types give "A: e1; B: e2" after the prefix.
        List<String> failedTypeMessages = new ArrayList<>();
        for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
            if (resultItem.isSynchronizationFailed()) {
                failedTypeMessages.add(String.format("%s: %s", resultItem.getObjectType().getTitle(), resultItem.getErrorMessage()));
            }
        }
        if (!failedTypeMessages.isEmpty()) {
            throw new ApplicationException(String.format("Synchronization %s failed for object types: %s",
                synchronizationFinishedEvent.getSynchronizationId(), StringUtils.join(failedTypeMessages, "; ")));
        }
    }

    /**
     * First step of the filtering route: loads the agent (header "agent") and turns the request of
     * header "synchronizationRequest" into a new result that the joiner then registers.
     */
    public CttSynchronizationResult createSynchronizationResult(@Header("agentId") String agentId,
                                                                @Header("organizationId") String organizationId,
                                                                @Header("synchronizationRequest") CttSynchronizationRequest synchronizationRequest,
                                                                Exchange exchange) {
        log.debug("#createSynchronizationResult: agentId={}, organizationId={}, request={}", agentId, organizationId, synchronizationRequest);
        if (synchronizationRequest == null) {
            throw new ApplicationException("Synchronization request is not set");
        }
        // The request's own agent id wins over the header; for example, a blank request agent with
        // header "a1" resolves to "a1", and if both are blank the next line throws.
        String requestAgentId = StringUtils.defaultIfBlank(synchronizationRequest.getAgentId(), agentId);
        if (StringUtils.isBlank(requestAgentId)) {
            throw new ApplicationException("Agent of the synchronization request is not set");
        }
        // When the organizationId header is set, the lookup is also restricted to that
        // organization.
        Agent agent = organizationId != null
            ? agentDao.getByIdAndOrganizationId(requestAgentId, organizationId)
            : agentDao.getById(requestAgentId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent %s is not found", requestAgentId));
        }
        // Writes the loaded agent's id back into the request so that the new result carries the id
        // as stored.
        synchronizationRequest.setAgentId(agent.getId());
        exchange.getIn().setHeader("agent", agent);
        // Overwrites the organizationId header with the agent's own value, so later steps have it
        // even when the caller gave none.
        exchange.getIn().setHeader("organizationId", agent.getOrganizationId());
        return new CttSynchronizationResult(synchronizationRequest);
    }

    /**
     * Starts the run registered under the synchronizationId header: works out the object types to
     * synchronize, registers them in the shared result together with the tagging rules of the agent,
     * and puts the values that the object steps read into headers. Returns the object types.
     */
    public List<TrackedObjectType> startSynchronization(@Header("synchronizationId") String synchronizationId,
                                                        @Header("agent") Agent agent,
                                                        Exchange exchange) {
        log.debug("#startSynchronization: synchronizationId={}, agent={}", synchronizationId, agent);
        IMap<String, CttSynchronizationResult> resultsMap = hazelcastInstance.getMap(SYNCHRONIZATION_RESULTS_MAP);
        // Read without a lock: the registry types, the filter and the flags come from this
        // snapshot, while the change below goes through the process manager.
        CttSynchronizationResult synchronizationResult = resultsMap.get(synchronizationId);
        if (synchronizationResult == null) {
            throw new ApplicationException(String.format("Synchronization result %s is not found", synchronizationId));
        }

        // With no requested registries this is every registry of the agent's platform; otherwise
        // it is their intersection, which can be empty and then yields no object types.
        Set<RegistryType> registryTypes = resolveRegistryTypes(agent, synchronizationResult.getRegistryTypes());
        TrackedObjectsSynchronizationFilter filter = synchronizationResult.getTrackedObjectsSynchronizationFilter();
        // This check fails before any shared state is changed, so a rejected run leaves its result
        // untouched.
        if (filter != null && !filter.isApplicableToAgentPlatform(agent.getPlatform())) {
            throw new ApplicationException(String.format("Synchronization filter %s is not applicable to agent %s with platform %s",
                filter.getType(), agent.getSystemId(), agent.getPlatform()));
        }

        // The list starts in enum declaration order; the stable List.sort below only moves PACKAGE
        // and API_PACKAGE to the front, because false compares before true.
        List<TrackedObjectType> objectTypes = new ArrayList<>();
        for (TrackedObjectType objectType : TrackedObjectType.values()) {
            // A type is kept only if its registry was resolved for this run and it is read on its
            // own rather than through its parent.
            if (registryTypes.contains(objectType.registryType()) && isSynchronizedSeparately(objectType)) {
                objectTypes.add(objectType);
            }
        }
        // The package type is handled first, since the artifacts of the other CPI types are read
        // per package.
        objectTypes.sort((first, second) -> Boolean.compare(!isPackageType(first), !isPackageType(second)));

        // Registers the type items and stores the agent's current tagging rules in the shared
        // result; the 5-minute timeout and the two messages cover a lock wait that times out or is
        // interrupted.
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, objectTypes);
                cttSynchronizationResult.setTaggingRules(
                    new ArrayList<>(taggingRuleManagementService.getTaggingRulesOfAgent(agent.getId(), agent.getOrganizationId(), false))
                );
            },
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while starting synchronization. Time elapsed. Agent: %s", synchronizationId, agent),
            String.format("Interrupted exception occurred while starting synchronization %s. Agent: %s", synchronizationId, agent)
        );

        // The steps get the object returned by filter.copy() rather than the instance held by the
        // snapshot read above; a missing filter stays null.
        exchange.getIn().setHeader("trackedObjectsSynchronizationFilter", filter == null ? null : filter.copy());
        exchange.getIn().setHeader("synchronizedRegistries", registryTypes);
        exchange.getIn().setHeader("synchronizeTrackedObjectsForcibly", synchronizationResult.isSynchronizeTrackedObjectsForcibly());
        exchange.getIn().setHeader("rebuildLinksForcefully", synchronizationResult.isRebuildLinksForcefully());
        exchange.getIn().setHeader("dontUpdateCpiIFlowDistributionConfigurationAutomatically",
            synchronizationResult.isDontUpdateCpiIFlowDistributionConfigurationAutomatically());
        // Fresh mutable collections for each run, shared by all type steps of this exchange; the
        // map of already synchronized names is guarded by a lock on itself in
        // mergeSynchronizationResultItemToSynchronizationResultSynchronized.
        exchange.getIn().setHeader("updatedAgentObjectTypeToLastChangeDateEntries", new HashMap<String, String>());
        exchange.getIn().setHeader("objectTypeToAlreadySynchronizedObjectNames", new HashMap<TrackedObjectType, Set<String>>());
        exchange.getIn().setHeader("linkedTransportTrackedObjectIds", new LinkedHashSet<String>());
        return objectTypes;
    }

    /**
     * Moves the per-object results of the current object type from the multimap into the type's
     * item of the shared result: counters, created/updated/deleted ids and failed objects.
     */
    public void aggregateProcessedObjects(@Header("synchronizationId") String synchronizationId,
                                          @Header("objectType") TrackedObjectType objectType,
                                          @Header("agent") Agent agent) {
        log.debug("#aggregateProcessedObjects: synchronizationId={}, objectType={}", synchronizationId, objectType);
        MultiMap<String, CttObjectSynchronizationResult> objectResultsMap = hazelcastInstance.getMultiMap(OBJECT_SYNCHRONIZATION_RESULTS_MULTIMAP);
        String key = SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType);
        // Removing the key both returns and deletes its values, so each result is aggregated once;
        // results that arrive after this call stay under the key.
        Collection<CttObjectSynchronizationResult> objectResults = objectResultsMap.remove(key);

        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                CttSynchronizationResultItem resultItem = getOrCreateResultItem(cttSynchronizationResult, objectType);
                // Rebuilds the total time from the stored average so that repeated calls extend
                // the average. For example, an average of 10 over 4 objects gives 40; adding
                // results of 7 and 13 gives 60, and 60 / 6 processed objects is 10.
                long totalProcessingTime = resultItem.getAverageObjectProcessingTime() * resultItem.getTotalProcessedObjects();
                for (CttObjectSynchronizationResult objectResult : CollectionUtils.emptyIfNull(objectResults)) {
                    addObjectResultToItem(cttSynchronizationResult, resultItem, objectResult);
                    totalProcessingTime += objectResult.getProcessingTime();
                }
                // Skips the division when nothing was processed; long division truncates, so 61 /
                // 6 is stored as 10.
                if (resultItem.getTotalProcessedObjects() > 0) {
                    resultItem.setAverageObjectProcessingTime(totalProcessingTime / resultItem.getTotalProcessedObjects());
                }
                // The download average divides only by results that actually downloaded, not by
                // all processed objects.
                if (resultItem.getDownloadCount() > 0) {
                    resultItem.setAverageDownloadTime(resultItem.getTotalDownloadTime() / resultItem.getDownloadCount());
                }
            },
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while aggregating %s objects. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), agent),
            String.format("Interrupted exception occurred while aggregating %s objects of synchronization %s. Agent: %s",
                objectType.getTitle(), synchronizationId, agent)
        );
    }

    /**
     * Marks the item of the current object type finished.
     */
    public void finishSynchronizationResultItems(@Header("synchronizationId") String synchronizationId,
                                                 @Header("objectType") TrackedObjectType objectType,
                                                 @Header("agent") Agent agent) {
        log.debug("#finishSynchronizationResultItems: synchronizationId={}, objectType={}", synchronizationId, objectType);
        // getOrCreateResultItem means that a type that was never registered still gets an item,
        // which is marked finished here.
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> getOrCreateResultItem(cttSynchronizationResult, objectType).setSynchronizationFinished(true),
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while finishing %s objects. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), agent),
            String.format("Interrupted exception occurred while finishing %s objects of synchronization %s. Agent: %s",
                objectType.getTitle(), synchronizationId, agent)
        );
    }

    /**
     * Records the names of the objects of the current type that this run synchronized in the
     * objectTypeToAlreadySynchronizedObjectNames header, so that later steps of the same run (for
     * example additionally synchronized CPI types) do not synchronize them again.
     */
    public void mergeSynchronizationResultItemToSynchronizationResultSynchronized(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType,
        @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNames,
        @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter
    ) {
        log.debug("#mergeSynchronizationResultItemToSynchronizationResultSynchronized: synchronizationId={}, objectType={}", synchronizationId, objectType);
        // Without the header there is nowhere to record names, so the step does nothing.
        if (objectTypeToAlreadySynchronizedObjectNames == null) {
            return;
        }
        // Locks on the header map because it is a plain HashMap and steps for different types may
        // reach it from pool threads at the same time.
        synchronized (objectTypeToAlreadySynchronizedObjectNames) {
            Set<String> alreadySynchronizedNames = objectTypeToAlreadySynchronizedObjectNames.computeIfAbsent(objectType, type -> new LinkedHashSet<>());
            // Only the names that the run's filter lists for this type are added; without a filter
            // the type is given an empty set.
            if (trackedObjectsSynchronizationFilter != null) {
                alreadySynchronizedNames.addAll(trackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
            }
        }
    }

    /**
     * Error handler of one object type: logs the caught exception, marks the type failed and
     * finished, and (unless skipCleanupOfObjectsCache is set) drops the per-object results that were
     * not aggregated.
     */
    public void processFailedSynchronizationByObjectType(@Header("synchronizationId") String synchronizationId,
                                                         @Header("objectType") TrackedObjectType objectType,
                                                         @Header("agent") Agent agent,
                                                         @Header("skipCleanupOfObjectsCache") Boolean skipCleanupOfObjectsCache,
                                                         Exchange exchange) {
        Throwable thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        // Reports the root cause message of the exception Camel caught, and "Unknown error" when
        // the exchange holds none.
        String errorMessage = thrownException == null ? "Unknown error" : ExceptionUtils.getRootCauseMessage(thrownException);
        log.error(String.format("Synchronization %s of %s objects failed (agent: %s): %s",
            synchronizationId, objectType == null ? null : objectType.getTitle(), agent == null ? null : agent.getSystemId(), errorMessage), thrownException);
        // Without an object type there is no item to mark, so the error becomes a warning of the
        // whole run and nothing else changes.
        if (objectType == null) {
            trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            return;
        }
        // A null header counts as false, so cleanup happens unless the flag is explicitly true.
        if (!Boolean.TRUE.equals(skipCleanupOfObjectsCache)) {
            MultiMap<String, CttObjectSynchronizationResult> objectResultsMap = hazelcastInstance.getMultiMap(OBJECT_SYNCHRONIZATION_RESULTS_MULTIMAP);
            // Drops the per-object results of the failed type, so they neither stay in the
            // multimap nor get counted by a later aggregation.
            objectResultsMap.remove(SynchronizationUtils.buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType));
        }
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> {
                CttSynchronizationResultItem resultItem = getOrCreateResultItem(cttSynchronizationResult, objectType);
                resultItem.setSynchronizationFailed(true);
                // The item is also marked finished so the type counts as done, and the failed flag
                // with its message is what checkIfSynchronizationIsNotFailed later reports.
                resultItem.setSynchronizationFinished(true);
                resultItem.setErrorMessage(errorMessage);
            },
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while processing failed %s objects. Time elapsed.", synchronizationId, objectType.getTitle()),
            String.format("Interrupted exception occurred while processing failed %s objects of synchronization %s.", objectType.getTitle(), synchronizationId)
        );
    }

    /**
     * Error handler of a whole run: keeps the error in the synchronizationErrorMessage header, which
     * {@link #finishSynchronization} passes to every notified process.
     */
    public void processFailedSynchronization(@Header("synchronizationId") String synchronizationId, Exchange exchange) {
        Throwable thrownException = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Throwable.class);
        String errorMessage = thrownException == null ? "Unknown error" : ExceptionUtils.getRootCauseMessage(thrownException);
        log.error(String.format("Synchronization %s failed: %s", synchronizationId, errorMessage), thrownException);
        // finishSynchronization reads this header through its errorMessage parameter, so it must
        // be set before that step runs.
        exchange.getIn().setHeader(SYNCHRONIZATION_ERROR_MESSAGE_EVENT_HEADER, errorMessage);
    }

    /**
     * Ends the run: removes its result and the agent's running marker, and builds one finished
     * event per registered destination request (its headers are the requester's event headers). The
     * next request of the agent's waiting queue, if any, is put into the header
     * "nextSynchronizationResult" so the route can start it.
     */
    public List<SynchronizationFinishedEvent> finishSynchronization(@Header("synchronizationId") String synchronizationId,
                                                                    @Header("agent") Agent agent,
                                                                    @Header(SYNCHRONIZATION_ERROR_MESSAGE_EVENT_HEADER) String errorMessage,
                                                                    Exchange exchange) {
        log.debug("#finishSynchronization: synchronizationId={}, agent={}, errorMessage={}", synchronizationId, agent, errorMessage);
        IMap<String, CttSynchronizationResult> resultsMap = hazelcastInstance.getMap(SYNCHRONIZATION_RESULTS_MAP);
        IMap<String, String> agentSynchronizationsMap = hazelcastInstance.getMap(AGENT_SYNCHRONIZATIONS_MAP);
        IMap<String, List<CttSynchronizationResult>> waitingQueue = hazelcastInstance.getMap(WAITING_QUEUE_MAP);

        CttSynchronizationResult synchronizationResult;
        // The agent key is locked for the whole hand-over, so a new request either joins this run
        // before it is removed or finds the next queued run.
        agentSynchronizationsMap.lock(agent.getId());
        try {
            // The result key is locked too, so the removal cannot interleave with another holder
            // of this key's lock.
            resultsMap.lock(synchronizationId);
            try {
                synchronizationResult = resultsMap.remove(synchronizationId);
            } finally {
                resultsMap.unlock(synchronizationId);
            }
            // The two-argument remove clears the marker only while it still points at this run, so
            // a marker of another run is left in place.
            agentSynchronizationsMap.remove(agent.getId(), synchronizationId);

            CttSynchronizationResult nextSynchronizationResult = null;
            waitingQueue.lock(agent.getId());
            try {
                // An IMap get returns a copy of the stored value, so the shortened list must be
                // written back with put, or the key removed once the list is empty.
                List<CttSynchronizationResult> waitingResults = waitingQueue.get(agent.getId());
                if (CollectionUtils.isNotEmpty(waitingResults)) {
                    // First in, first out: for a queue [r2, r3], r2 is started and [r3] is stored
                    // again.
                    nextSynchronizationResult = waitingResults.remove(0);
                    if (waitingResults.isEmpty()) {
                        waitingQueue.remove(agent.getId());
                    } else {
                        waitingQueue.put(agent.getId(), waitingResults);
                    }
                }
            } finally {
                waitingQueue.unlock(agent.getId());
            }
            if (nextSynchronizationResult != null) {
                // The promoted run is put into both maps before the agent lock is released, so a
                // request arriving afterwards sees it as the running run.
                nextSynchronizationResult.setStage(CttSynchronizationStage.READY_TO_START);
                agentSynchronizationsMap.put(agent.getId(), nextSynchronizationResult.getSynchronizationResultId());
                resultsMap.put(nextSynchronizationResult.getSynchronizationResultId(), nextSynchronizationResult);
            }
            // The header is set to null when nothing is waiting, which tells the route there is no
            // run to start.
            exchange.getIn().setHeader("nextSynchronizationResult", nextSynchronizationResult);
        } finally {
            agentSynchronizationsMap.unlock(agent.getId());
        }

        List<SynchronizationFinishedEvent> events = new ArrayList<>();
        // Even without a result, the marker and the queue were handled above; only the
        // notification is skipped.
        if (synchronizationResult == null) {
            log.warn("Result of synchronization {} is not found, no process is notified", synchronizationId);
            return events;
        }
        // The run-level error is appended to the warnings of the one result that all events share.
        if (errorMessage != null) {
            synchronizationResult.getSynchronizationWarnings().add(errorMessage);
        }
        synchronizationResult.setTaggingRules(new ArrayList<>());
        // One event per requester: for example, destination "routeA" with two header maps gives
        // two events, each carrying its own headers and DESTINATION set to routeA.
        for (Map.Entry<String, List<Map<String, Object>>> destinationEntry : synchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
            for (Map<String, Object> eventHeaders : destinationEntry.getValue()) {
                // Every event references the same result instance, so a change to the result
                // through one event is seen through the others.
                SynchronizationFinishedEvent event = new SynchronizationFinishedEvent(synchronizationId, synchronizationResult);
                // The requester headers are copied first, so the DESTINATION and error headers put
                // after them override same-named requester values.
                event.getEventHeaders().putAll(eventHeaders);
                event.getEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationEntry.getKey());
                if (errorMessage != null) {
                    event.getEventHeaders().put(SYNCHRONIZATION_ERROR_MESSAGE_EVENT_HEADER, errorMessage);
                }
                events.add(event);
            }
        }
        // The summary logs one line per type item, and marks any type that failed as a whole with
        // its error message.
        log.info("Synchronization {} of agent {} is finished. Results: {}. Warnings: {}", synchronizationId, agent.getSystemId(),
            synchronizationResult.getObjectsInfo().values().stream()
                .map(item -> String.format("%s: total %d, new %d, new versions %d, deleted %d, failed %d%s", item.getObjectType().getTitle(),
                    item.getCountTotal(), item.getCountNew(), item.getCountNewVersions(), item.getCountDeletedVersions(),
                    item.getCountFailedObjectSynchronizations(), item.isSynchronizationFailed() ? " (type failed: " + item.getErrorMessage() + ")" : ""))
                .toList(),
            synchronizationResult.getSynchronizationWarnings());
        return events;
    }

    /**
     * Headers of a finished event as they travel to its destination route: the event headers, plus
     * the event itself under "synchronizationFinishedEvent".
     */
    public Map<String, Object> buildDestinationHeaders(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        // Copies the event headers into a new map, so adding the event does not change the event's
        // own header map.
        Map<String, Object> headers = new HashMap<>(synchronizationFinishedEvent.getEventHeaders());
        headers.put("synchronizationFinishedEvent", synchronizationFinishedEvent);
        return headers;
    }

    private Set<RegistryType> resolveRegistryTypes(Agent agent, List<RegistryType> requestedRegistryTypes) {
        Set<RegistryType> agentRegistryTypes = getRegistryTypesOfPlatform(agent.getPlatform());
        // A null or empty request means every registry of the platform; otherwise any requested
        // registry the platform lacks is dropped. For example, a CPI agent that requests
        // REPOSITORY and CLOUD_INTEGRATION gets only CLOUD_INTEGRATION.
        if (CollectionUtils.isEmpty(requestedRegistryTypes)) {
            return agentRegistryTypes;
        }
        Set<RegistryType> registryTypes = EnumSet.noneOf(RegistryType.class);
        for (RegistryType requestedRegistryType : requestedRegistryTypes) {
            if (agentRegistryTypes.contains(requestedRegistryType)) {
                registryTypes.add(requestedRegistryType);
            }
        }
        return registryTypes;
    }

    private static Set<RegistryType> getRegistryTypesOfPlatform(Platform platform) {
        // The switch expression has no default, so a new Platform constant stops compilation until
        // a case is added, and a null platform throws NullPointerException.
        return switch (platform) {
            case PRO -> EnumSet.of(RegistryType.REPOSITORY, RegistryType.INTEGRATION_DIRECTORY);
            case CPI -> EnumSet.of(RegistryType.CLOUD_INTEGRATION, RegistryType.PARTNER_DIRECTORY, RegistryType.SECURITY_CONTENT, RegistryType.CLOUD_TPM);
            case API_MANAGEMENT -> EnumSet.of(RegistryType.API_MANAGEMENT);
            case API_HUB -> EnumSet.of(RegistryType.API_HUB);
        };
    }

    /**
     * Types read on their own from the remote system. Resources, configurations and API proxy inner
     * objects are synchronized together with their parent, child ESR objects with their parent, and
     * transports are registered by the PI steps when they are needed.
     */
    private static boolean isSynchronizedSeparately(TrackedObjectType objectType) {
        Set<TrackedObjectType> notSeparately = EnumSet.noneOf(TrackedObjectType.class);
        notSeparately.addAll(TrackedObjectType.getCpiLocalResourceTypes());
        notSeparately.addAll(TrackedObjectType.getApiManagementResourceObjectTypes());
        notSeparately.addAll(TrackedObjectType.getChildObjectTypes());
        notSeparately.addAll(Arrays.asList(TrackedObjectType.ESR_FILE_TRANSPORT, TrackedObjectType.ESR_CTS_CHILD_TRANSPORT,
            TrackedObjectType.ID_FILE_TRANSPORT, TrackedObjectType.ID_CTS_CHILD_TRANSPORT,
            TrackedObjectType.FILE_DOCUMENT, TrackedObjectType.URL_DOCUMENT));
        return !notSeparately.contains(objectType);
    }

    private static boolean isPackageType(TrackedObjectType objectType) {
        return objectType == TrackedObjectType.PACKAGE || objectType == TrackedObjectType.API_PACKAGE;
    }

    private static CttSynchronizationResultItem getOrCreateResultItem(CttSynchronizationResult cttSynchronizationResult, TrackedObjectType objectType) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        if (resultItem == null) {
            // Relies on addObjectTypes creating the item, which the second lookup then returns.
            CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, List.of(objectType));
            resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        }
        return resultItem;
    }

    /**
     * A result may belong to another type than the item (resources of an iFlow are reported with it);
     * such results are counted in the item of their own type.
     */
    private static void addObjectResultToItem(CttSynchronizationResult cttSynchronizationResult,
                                              CttSynchronizationResultItem typeItem,
                                              CttObjectSynchronizationResult objectResult) {
        // A result without a type, or with the item's own type, is counted in the current item;
        // any other type is routed to that type's item, which is created if needed.
        CttSynchronizationResultItem resultItem = objectResult.getObjectType() == null || objectResult.getObjectType() == typeItem.getObjectType()
            ? typeItem
            : getOrCreateResultItem(cttSynchronizationResult, objectResult.getObjectType());
        // Items reached only through another type's results are counted in total here, since
        // nothing counted them up front, and they are marked finished at once.
        if (resultItem != typeItem) {
            resultItem.incTotal();
            resultItem.setSynchronizationFinished(true);
        }
        resultItem.incProcessed();
        // incProcessed and totalProcessedObjects are separate counters, both bumped once per
        // result; the average in aggregateProcessedObjects uses the latter.
        resultItem.setTotalProcessedObjects(resultItem.getTotalProcessedObjects() + 1);
        if (objectResult.getGroupId() != null) {
            resultItem.getProcessedGroupIds().add(objectResult.getGroupId());
        }
        if (objectResult.getProcessingTime() > resultItem.getMaxObjectProcessingTime()) {
            resultItem.setMaxObjectProcessingTime(objectResult.getProcessingTime());
        }
        // A result counts as a download when either its time or its payload size is positive, so a
        // download of 0 ms with some bytes still counts.
        if (objectResult.getDownloadTime() > 0 || objectResult.getDownloadedPayloadSize() > 0) {
            resultItem.setDownloadCount(resultItem.getDownloadCount() + 1);
            resultItem.setTotalDownloadTime(resultItem.getTotalDownloadTime() + objectResult.getDownloadTime());
            resultItem.setDownloadedDataSize(resultItem.getDownloadedDataSize() + objectResult.getDownloadedPayloadSize());
            if (objectResult.getDownloadTime() > resultItem.getMaxDownloadTime()) {
                resultItem.setMaxDownloadTime(objectResult.getDownloadTime());
            }
        }
        // Failed results return early, so they are never counted as new, updated or deleted and
        // never mark the run as modified.
        if (objectResult.isSynchronizationFailed()) {
            resultItem.incFailedObjectSynchronizations();
            resultItem.addFailedObject(objectResult);
            if (objectResult.getTrackedObjectName() != null) {
                resultItem.addNonSyncObject(objectResult.getTrackedObjectName());
            }
            return;
        }
        // The branches are checked in order: deletion, then first version, then a changed version,
        // then an effectively equal one; a result whose versions are equal without that flag only
        // adds to the counters above.
        if (objectResult.isDeleted()) {
            resultItem.incDeletedVersions();
            resultItem.getDeletedObjectIds().add(objectResult.getTrackedObjectId());
            markModified(cttSynchronizationResult, objectResult);
        } else if (objectResult.isFirstVersion()) {
            resultItem.incNew();
            resultItem.getCreatedObjectIds().add(objectResult.getTrackedObjectId());
            markModified(cttSynchronizationResult, objectResult);
        } else if (!objectResult.isVersionsAreEqual()) {
            resultItem.incNewVersions();
            // Updated ids are stored as a pair of the parent tracked object id and the object's
            // own id.
            resultItem.getUpdatedObjectIds().add(org.apache.commons.lang3.tuple.Pair.of(objectResult.getParentTrackedObjectId(), objectResult.getTrackedObjectId()));
            markModified(cttSynchronizationResult, objectResult);
        } else if (objectResult.isVersionsAreEffectivelyEqual()) {
            resultItem.getEffectivelyEqualObjectIds().add(objectResult.getTrackedObjectId());
        }
    }

    private static void markModified(CttSynchronizationResult cttSynchronizationResult, CttObjectSynchronizationResult objectResult) {
        // Security content is checked first because the second test also matches it, so security
        // objects go only to their own set; objects of other types are not recorded.
        if (TrackedObjectType.isSecurityContentObject(objectResult.getObjectType())) {
            cttSynchronizationResult.getModifiedSecurityContentObjectIds().add(objectResult.getTrackedObjectId());
        } else if (TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(objectResult.getObjectType())) {
            cttSynchronizationResult.getModifiedPartnerDirectoryObjectIds().add(objectResult.getTrackedObjectId());
        }
    }
}
