/*
 * Decides, through three calls of a shared Hazelcast helper, whether a new CTT synchronization
 * request for an agent starts, joins one already registered, or waits. It first maps the agent to
 * a synchronization id, claiming the new request's id if none is stored; then it either registers
 * the new request under that id as READY_TO_START or joins the stored result when covered;
 * otherwise it checks the agent's waiting queue, joining a covering queued request or appending
 * the new one. Joining copies the new request's event headers onto the joined request and gives
 * the new request that request's id.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.ADDED_TO_WAITING_QUEUE;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.COVERED_BY_ANOTHER_WAITING_SYNCHRONIZATION;
import static com.garravan.irt.common.dto.synchronization.CttSynchronizationStage.READY_TO_START;

@Service
@Slf4j
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessJoiner {

    /**
     * Source of the three distributed maps cttAgentSynchronizations,
     * cttAgentSynchronizationResults and cttSynchronizationWaitingQueue that hold the state shared
     * between requests.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Returns the new request with its stage set, carrying the joined request's id when it was
     * joined. The agent comes from the Camel header and must not be null, since its id is read at
     * once.
     */
    public CttSynchronizationResult joinSynchronizations(@Header("agent") Agent agent,
                                                         CttSynchronizationResult newCttSynchronizationResult) {
        log.debug("#joinSynchronizations(Agent agent, CttSynchronizationResult newCttSynchronizationResult): {}", newCttSynchronizationResult);
        String agentId = agent.getId();

        // Maps an agent id to the id of its registered synchronization, one id per agent.
        IMap<String, String> cttAgentSynchronizationsMap = hazelcastInstance.getMap("cttAgentSynchronizations");
        // The lambda treats its first argument as the value now stored for the key and writes
        // through the second; the call also gets a five-minute wait with its unit, a timeout
        // message, an interruption message and a final null.
        String synchronizationId = (String) HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            cttAgentSynchronizationsMap,
            agentId,
            (existingValue, synchronizedMap) -> {
                String existingSynchronizationId = (String) existingValue;
                // First request for the agent: its own id becomes the agent's synchronization id,
                // so while that entry stays stored, later requests from this agent are checked
                // against this request's result.
                if (existingSynchronizationId == null) {
                    log.debug("synchronizationId is not found for agent {}. So new CttSynchronizationResult will be registered", agent.getSystemId());
                    String newSynchronizationId = newCttSynchronizationResult.getSynchronizationResultId();
                    synchronizedMap.put(agentId, newSynchronizationId);
                    return newSynchronizationId;
                }
                return existingSynchronizationId;
            }, 5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for agent %s while checking whether synchronization had been already started. Time elapsed.", agent.getSystemId()),
            "Interrupted exception occurred while checking whether synchronization had been already started.",
            null
        );

        // Maps a synchronization id to its result; the id comes from the first step, so it may
        // belong to an earlier request rather than the new one.
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult cttSynchronizationResult = (CttSynchronizationResult) HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            cttAgentSynchronizationResultsMap,
            synchronizationId,
            (existingValue, synchronizedMap) -> {
                CttSynchronizationResult existentCttSynchronizationResult = (CttSynchronizationResult) existingValue;
                // No result is stored under the id yet, which includes the case where the new
                // request just claimed the id, so the new request is stored with stage
                // READY_TO_START and returned.
                if (existentCttSynchronizationResult == null) {
                    newCttSynchronizationResult.setStage(READY_TO_START);
                    log.debug("Adding CTT synchronization to cttAgentSynchronizationResultsMap {}", newCttSynchronizationResult.getSynchronizationResultId());
                    synchronizedMap.put(synchronizationId, newCttSynchronizationResult);
                    return newCttSynchronizationResult;
                }
                log.debug("check if {} is covered by \n {}", newCttSynchronizationResult, existentCttSynchronizationResult);
                // Joining is refused when the new request sets
                // dontJoinAnotherSynchronizationRequest, even if it would be covered; a refusal
                // and a non-covering result both fall through to the null return.
                if (!newCttSynchronizationResult.isDontJoinAnotherSynchronizationRequest() && newCttSynchronizationResult.isCoveredBy(existentCttSynchronizationResult)) {
                    newCttSynchronizationResult.setStage(COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION);
                    // For example, a new request s2 covered by stored s1 leaves with id s1 and
                    // stage COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION.
                    newCttSynchronizationResult.setSynchronizationResultId(existentCttSynchronizationResult.getSynchronizationResultId());
                    mergeEventHeadersForDestinationRoute(newCttSynchronizationResult, existentCttSynchronizationResult);
                    // Written back after the merge because a Hazelcast map keeps serialized
                    // copies, so changes to the fetched object are not stored until it is put
                    // again.
                    synchronizedMap.put(synchronizationId, existentCttSynchronizationResult);
                    log.debug("newCttSynchronizationResult is covered by request with id {}", existentCttSynchronizationResult.getSynchronizationResultId());
                    return newCttSynchronizationResult;
                }
                log.debug("newCttSynchronizationResult is not covered by any request which is in progress");
                // Null sends the request on to the waiting queue check below.
                return null;
            }, 5, TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for agent while checking " +
                    "whether synchronization with id %s among running synchronizations. Time elapsed.",
                synchronizationId
            ),
            String.format(
                "Interrupted exception occurred while checking whether synchronization with id %s among running synchronizations.",
                synchronizationId
            ),
            null
        );
        if (cttSynchronizationResult == null) {
            // Maps an agent id to its ordered list of waiting requests.
            IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");

            cttSynchronizationResult = (CttSynchronizationResult) HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                cttSynchronizationWaitingQueue,
                agentId,
                (existingValue, synchronizedMap) -> {
                    List<CttSynchronizationResult> cttSynchronizationResults = (List<CttSynchronizationResult>) existingValue;
                    // Covers both a missing list and an empty stored list; an empty stored list is
                    // reused rather than replaced.
                    if (CollectionUtils.isEmpty(cttSynchronizationResults)) {
                        if (cttSynchronizationResults == null) {
                            cttSynchronizationResults = new ArrayList<>();
                        }
                        newCttSynchronizationResult.setStage(ADDED_TO_WAITING_QUEUE);
                        log.debug("Adding CTT synchronization to cttSynchronizationWaitingQueue {}", newCttSynchronizationResult.getSynchronizationResultId());
                        cttSynchronizationResults.add(newCttSynchronizationResult);
                        synchronizedMap.put(agentId, cttSynchronizationResults);
                        return newCttSynchronizationResult;
                    }
                    // select element from the waiting queue which covers newCttSynchronizationResult
                    for (CttSynchronizationResult cttSynchronizationResultInWaitingQueue : cttSynchronizationResults) {
                        log.debug("check if {} is covered by \n {}", newCttSynchronizationResult, cttSynchronizationResultInWaitingQueue);
                        if (newCttSynchronizationResult.isCoveredBy(cttSynchronizationResultInWaitingQueue)) {
                            newCttSynchronizationResult.setStage(COVERED_BY_ANOTHER_WAITING_SYNCHRONIZATION);
                            newCttSynchronizationResult.setSynchronizationResultId(cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
                            mergeEventHeadersForDestinationRoute(newCttSynchronizationResult, cttSynchronizationResultInWaitingQueue);
                            // The whole list is put back so the headers merged into the queued
                            // entry are stored; the new request itself is not added to the queue.
                            synchronizedMap.put(agentId, cttSynchronizationResults);
                            log.debug("newCttSynchronizationResult is covered by request from the waiting queue {}", cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
                            return newCttSynchronizationResult;
                        }
                    }
                    // No queued entry covers it, so it is appended at the end: a queue [q1]
                    // becomes [q1, new] and the new request keeps its own id.
                    newCttSynchronizationResult.setStage(ADDED_TO_WAITING_QUEUE);
                    log.debug("newCttSynchronizationResult is not covered by any request from the waiting queue");
                    cttSynchronizationResults.add(newCttSynchronizationResult);
                    synchronizedMap.put(agentId, cttSynchronizationResults);
                    return newCttSynchronizationResult;
                }, 5, TimeUnit.MINUTES,
                String.format(
                    "Couldn't acquire a lock for agent while checking " +
                        "whether synchronization with id %s among waiting synchronizations. Time elapsed.",
                    synchronizationId
                ),
                String.format(
                    "Interrupted exception occurred while checking whether synchronization with id %s among waiting synchronizations.",
                    synchronizationId
                ),
                null
            );
        }

        log.debug("cttSynchronizationResult is initialized: {}", cttSynchronizationResult);
        return cttSynchronizationResult;
    }

    /**
     * Appends, per destination route id, the new request's event header maps to the target's list
     * for that route, creating the list when the target has none. For example, new {r1:[h2],
     * r2:[h3]} and target {r1:[h1]} give target {r1:[h1,h2], r2:[h3]}. Entries are appended
     * without removing duplicates, and the new request's own map is left unchanged.
     */
    private void mergeEventHeadersForDestinationRoute(CttSynchronizationResult newCttSynchronizationResult, CttSynchronizationResult existentCttSynchronizationResult) {
        // add all event headers for newCttSynchronizationResult to another request
        for (Map.Entry<String, List<Map<String, Object>>> destinationRouteEntry : newCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().entrySet()) {
            String destinationRouteId = destinationRouteEntry.getKey();

            List<Map<String, Object>> existingEventHeaderForDestinationRoute = existentCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().get(destinationRouteId);
            if (existingEventHeaderForDestinationRoute == null) {
                existingEventHeaderForDestinationRoute = new ArrayList<>();
                existentCttSynchronizationResult.getDestinationRouteIdToEventHeadersList().put(destinationRouteId, existingEventHeaderForDestinationRoute);
            }
            existingEventHeaderForDestinationRoute.addAll(destinationRouteEntry.getValue());
        }
    }
}
