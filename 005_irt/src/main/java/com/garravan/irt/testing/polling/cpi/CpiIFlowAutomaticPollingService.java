/*
 * Tracks, in a Hazelcast map, how many inbound messages each CPI test run still has to send, and
 * turns finished test runs into polling requests. A request is registered with zero counts for the
 * CPI agents' test runs. It is then filled with real counts per group of test messages, and
 * counted down once per sent message. When every count has run out, the request is returned so
 * prepareAutomaticMessagesPollingRequest can check the message processing logs of those test runs.
 * Runs whose logs are not all finished are parked in the "delayedPollingEntities" map.
 * prepareGlobalPollingRequestsBasedOnDelayedPollingEntities re-checks them until they finish or a
 * day has passed.
 */
package com.garravan.irt.testing.polling.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.criteria.message_processing_log.Filter;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.polling.WsPollingService;
import com.garravan.irt.testing.polling.cpi.dto.DelayedPollingEntity;
import com.garravan.irt.testing.polling.cpi.dto.MplStatusCheckResult;
import com.garravan.irt.testing.polling.cpi.iflow.MessageProcessingLogsRetriever;
import com.garravan.irt.testing.polling.model.AutomaticMessagePollingRequest;
import com.garravan.irt.testing.polling.model.CheckMessagesRequest;
import com.garravan.irt.testing.polling.model.GlobalPollingRequest;
import com.garravan.irt.testing.testmessagesending.application.dto.SplitTestRunIdsResult;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIFlowAutomaticPollingService {

    /**
     * Resolves agents by id list when registering, and by id plus organization when checking
     * message processing logs.
     */
    private final AgentDao agentDao;

    private final TestRunDao testRunDao;

    private final MessageRunDao messageRunDao;

    private final RecordingRequestDao recordingRequestDao;

    private final EdgeIntegrationCellService edgeIntegrationCellService;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Fetches message processing logs from CPI for a request context and a filter of iFlow names
     * and correlation ids.
     */
    private final MessageProcessingLogsRetriever messageProcessingLogsRetriever;

    /**
     * Creates and registers the global polling requests that this service hands back to its
     * callers.
     */
    private final WsPollingService wsPollingService;

    /**
     * Source of the shared maps "automaticMessagePollingRequests" and "delayedPollingEntities" and
     * the set "cpiCorrelationIds".
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * The organization id comes from the Camel exchange header of that name and the split result
     * from the message body. Returns the new request id so later steps can address the stored
     * request through the automaticMessagePollingRequestId header.
     */
    public String registerNewAutomaticMessagePollingRequest(
        @Header("organizationId") String organizationId,
        SplitTestRunIdsResult splitTestRunIdsResult
    ) {
        log.debug("registerNewAutomaticMessagePollingRequest(String organizationId, SplitTestRunIdsResult splitTestRunIdsResult): {}, {}", organizationId, splitTestRunIdsResult);
        boolean batchMode = false;
        // A random UUID gives each registration its own key in the shared map.
        String requestId = UUID.randomUUID().toString();
        AutomaticMessagePollingRequest automaticMessagePollingRequest = new AutomaticMessagePollingRequest(requestId, organizationId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Only the agents named as keys of the split result are loaded, so test runs are looked up
        // per agent below.
        agentSearchCriteria.setAgentIds(new ArrayList<>(splitTestRunIdsResult.getAgentIdToTestRunIds().keySet()));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, false);

        for (Agent agent : agents) {
            // Test runs of agents on other platforms are never added, so they are not tracked or
            // polled here.
            if (Platform.CPI.equals(agent.getPlatform())) {
                for (String testRunId : splitTestRunIdsResult.getAgentIdToTestRunIds().get(agent.getId())) {
                    // Zero is a placeholder;
                    // updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData
                    // later replaces it with the real message count.
                    automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().put(testRunId, 0);
                }
            }
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        automaticMessagePollingRequests.put(requestId, automaticMessagePollingRequest);

        return requestId;
    }

    /**
     * Stamps each test message group with the polling request id and the disable flag, then
     * records per test run how many inbound messages will be sent. It must run before
     * processingSentMessage counts down for those test runs.
     */
    public void updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
        @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
        @Header("disableAutomaticPolling") boolean disableAutomaticPolling,
        Agent agent
    ) {
        log.debug("updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData(String automaticMessagePollingRequestId, List<TestMessageGroupData> testMessageGroupDataList, Agent agent): {}, {}, {}", automaticMessagePollingRequestId, testMessageGroupDataList, agent);
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            testMessageGroupData.setAutomaticMessagePollingRequestId(automaticMessagePollingRequestId);
            testMessageGroupData.setDisableAutomaticPolling(disableAutomaticPolling);
        }

        // Sums inbound counts per test run across the groups; for example, two groups of run T1
        // with 2 and 3 inbound messages give T1 -> 5.
        Map<String, Integer> testRunIdToMessagesCountMap = new HashMap<>();
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            String testRunId = testMessageGroupData.getTestRunId();
            testRunIdToMessagesCountMap.put(testRunId, testRunIdToMessagesCountMap.getOrDefault(testRunId, 0) + testMessageGroupData.getInboundMessagesCount());
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        // The read-modify-write happens inside the HazelcastUtils helper, which is given the key,
        // a 5-minute wait and the messages for a timed-out lock or an interrupted wait.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (value, synchronizedMap) -> {
                AutomaticMessagePollingRequest automaticMessagePollingRequest = value;
                // putAll replaces, not adds. A test run's count from this call overwrites the zero
                // placeholder or any count an earlier call stored for the same run.
                automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().putAll(testRunIdToMessagesCountMap);
                // Hazelcast keeps map values serialized, so the edited object has to be put back
                // for other members to see the change.
                synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while doing updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData. Time elapsed.", automaticMessagePollingRequestId),
            String.format("Interrupted exception occurred while doing updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData. AutomaticMessagePollingRequestId: %s.", automaticMessagePollingRequestId)
        );
    }

    /**
     * Returns true only when no test run is still counting down and none is waiting to be polled,
     * i.e. the request has nothing left to do. A null collection counts as empty for
     * CollectionUtils.isEmpty.
     */
    public boolean checkAutomaticMessagePollingRequestDeletionConditions(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId
    ) {
        log.debug("checkAutomaticMessagePollingRequestDeletionConditions(String automaticMessagePollingRequestId): {}", automaticMessagePollingRequestId);

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        return HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (value, synchronizedMap) -> {
                AutomaticMessagePollingRequest automaticMessagePollingRequest = value;
                return CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().entrySet()) &&
                    CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdsForPolling());
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while checking the automatic " +
                "messages polling request deletion conditions. Time elapsed.", automaticMessagePollingRequestId),
            "Interrupted exception occurred while checking the automatic messages polling request deletion conditions.",
            true
        );
    }

    /**
     * Removes the request from the shared map. IMap.tryRemove waits up to 5 minutes for the key's
     * lock and returns false if it doesn't get it in time; that case is only logged, and the entry
     * stays.
     */
    public void deleteAutomaticMessagePollingRequest(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId
    ) {
        log.debug("deleteAutomaticMessagePollingRequest(String automaticMessagePollingRequestId): {}", automaticMessagePollingRequestId);
        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        if (!automaticMessagePollingRequests.tryRemove(automaticMessagePollingRequestId, 5, TimeUnit.MINUTES)) {
            log.error(String.format(
                "Couldn't acquire a lock for automaticMessagePollingRequests key %s while removing this key. Time elapsed.",
                automaticMessagePollingRequestId
            ));
        }
    }

    /**
     * Drops the given test runs from both the count map and the polling set. This lets a request
     * whose runs failed still reach the empty state that
     * checkAutomaticMessagePollingRequestDeletionConditions looks for.
     */
    public void deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
        @Header("testRunIds") List<String> testRunIds
    ) {
        log.debug("deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest(String automaticMessagePollingRequestId, List<String> testRunIds): {}, {}", automaticMessagePollingRequestId, testRunIds);
        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (value, synchronizedMap) -> {
                AutomaticMessagePollingRequest automaticMessagePollingRequest = value;
                // The request may already be gone, for example after
                // deleteAutomaticMessagePollingRequest; then there is nothing to update.
                if (automaticMessagePollingRequest == null) {
                    return;
                }
                for (String testRunId : testRunIds) {
                    automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().remove(testRunId);
                    automaticMessagePollingRequest.getTestRunIdsForPolling().remove(testRunId);
                }

                synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while doing deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest. Time elapsed.", automaticMessagePollingRequestId),
            String.format("Interrupted exception occurred while doing deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest. AutomaticMessagePollingRequestId: %s.", automaticMessagePollingRequestId)
        );
    }

    /**
     * Called once per sent message of a test run. It returns the whole request only when no test
     * run has messages left to send, and null otherwise, so the caller starts polling once per
     * request.
     */
    public AutomaticMessagePollingRequest processingSentMessage(
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId,
        @Header("testRunId") String testRunId
    ) {
        log.debug("processingSentMessage(String automaticMessagePollingRequestId, String testRunId): {}, {}", automaticMessagePollingRequestId, testRunId);
        // Messages sent without an automatic polling request id are not tracked.
        if (automaticMessagePollingRequestId == null) {
            return null;
        }

        IMap<String, AutomaticMessagePollingRequest> automaticMessagePollingRequests = hazelcastInstance.getMap("automaticMessagePollingRequests");
        return HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            automaticMessagePollingRequests,
            automaticMessagePollingRequestId,
            (value, synchronizedMap) -> {
                AutomaticMessagePollingRequest automaticMessagePollingRequest = value;
                if (automaticMessagePollingRequest == null) {
                    return null;
                }

                // Test runs not in the count map, such as ones already moved to polling, leave the
                // request unchanged but are still checked by the return rule below.
                if (automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().containsKey(testRunId)) {
                    int messageCount = automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().get(testRunId);
                    // The message that finds count 1 is the last one for that run. With a count of
                    // 3, the first two calls store 2 and then 1, and the third moves the run into
                    // the polling set.
                    if (messageCount == 1) {
                        automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().remove(testRunId);
                        automaticMessagePollingRequest.getTestRunIdsForPolling().add(testRunId);
                    } else {
                        automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().put(testRunId, messageCount - 1);
                    }

                    synchronizedMap.put(automaticMessagePollingRequestId, automaticMessagePollingRequest);
                }

                // An empty count map means every tracked test run has sent all its messages, so
                // the full request is handed back for polling.
                if (CollectionUtils.isEmpty(automaticMessagePollingRequest.getTestRunIdToMessagesCountMap().entrySet())) {
                    return automaticMessagePollingRequest;
                } else {
                    return null;
                }
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for automaticMessagePollingRequests key %s while processing sent message. Time elapsed.", automaticMessagePollingRequestId),
            "Interrupted exception occurred while processing sent message.",
            null
        );
    }

    /**
     * Builds one global polling request from the request's polling set, or returns null when there
     * is neither a recording request nor a finished log to poll. Runs whose logs are not all
     * finished are also saved for a later retry.
     */
    public GlobalPollingRequest prepareAutomaticMessagesPollingRequest(
        AutomaticMessagePollingRequest automaticMessagePollingRequest
    ) {
        log.debug("#prepareAutomaticMessagesPollingRequest(AutomaticMessagePollingRequest automaticMessagePollingRequest): {}", automaticMessagePollingRequest);
        // Copied into a new list so the checks below work on a plain list of ids.
        List<String> testRunIdsForPolling = new ArrayList<>(automaticMessagePollingRequest.getTestRunIdsForPolling());
        String organizationId = automaticMessagePollingRequest.getOrganizationId();

        MplStatusCheckResult mplStatusCheckResult = checkMessageProcessingLogsStatus(testRunIdsForPolling, organizationId);
        // A test run can be in both result lists; it is polled now for its finished logs and kept
        // for a re-check of the unfinished ones.
        if (CollectionUtils.isNotEmpty(mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls())) {
            IMap<String, DelayedPollingEntity> delayedPollingEntities = hazelcastInstance.getMap("delayedPollingEntities");
            DelayedPollingEntity delayedPollingEntity = new DelayedPollingEntity(
                organizationId,
                automaticMessagePollingRequest.getRequestId()
            );
            delayedPollingEntity.getTestRunIds().addAll(mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls());
            // Stored under the polling request id, so a second call for the same request replaces
            // the earlier delayed entity.
            delayedPollingEntities.put(automaticMessagePollingRequest.getRequestId(), delayedPollingEntity);
        }

        // Recording requests of these test runs are polled together with the runs that have a
        // finished log.
        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
        recordingRequestSearchCriteria.setTestRunIds(testRunIdsForPolling);
        List<String> recordingRequestIds = Utils.getValuesList(
            recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false),
            AbstractEntity::getId
        );
        if (CollectionUtils.isEmpty(recordingRequestIds) && CollectionUtils.isEmpty(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
            return null;
        } else {
            CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
                recordingRequestIds,
                mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl(),
                null,
                false,
                false
            );
            return wsPollingService.createAndRegisterGlobalPollingRequest(checkMessagesRequest, organizationId, "SYSTEM");
        }
    }

    /**
     * Re-checks every delayed entity, builds a polling request for the test runs that now have a
     * finished log, and returns all requests built on this call. Entities are dropped once no run
     * is left or a day after registration.
     */
    public List<GlobalPollingRequest> prepareGlobalPollingRequestsBasedOnDelayedPollingEntities() {
        log.debug("#prepareGlobalPollingRequestsBasedOnDelayedPollingEntities()");
        IMap<String, DelayedPollingEntity> delayedPollingEntities = hazelcastInstance.getMap("delayedPollingEntities");
        List<GlobalPollingRequest> globalPollingRequests = new ArrayList<>();
        // IMap.entrySet returns a copy, not a live view, so each changed entity has to be put back
        // explicitly further down.
        for (Entry<String, DelayedPollingEntity> entry : delayedPollingEntities.entrySet()) {
            DelayedPollingEntity delayedPollingEntity = entry.getValue();

            MplStatusCheckResult mplStatusCheckResult = checkMessageProcessingLogsStatus(delayedPollingEntity.getTestRunIds(), delayedPollingEntity.getOrganizationId());

            // Runs with a finished log are polled now and not re-checked on later passes.
            delayedPollingEntity.getTestRunIds().removeAll(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl());

            // With no finished run there is nothing to poll on this pass.
            if (CollectionUtils.isNotEmpty(mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl())) {
                CheckMessagesRequest checkMessagesRequest = CheckMessagesRequest.create(
                    null,
                    mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl(),
                    null,
                    false,
                    false
                );
                GlobalPollingRequest globalPollingRequest = wsPollingService.createAndRegisterGlobalPollingRequest(
                    checkMessagesRequest,
                    delayedPollingEntity.getOrganizationId(),
                    "SYSTEM"
                );
                globalPollingRequests.add(globalPollingRequest);
            }

            // Expiry example: an entity registered at 10:00 is dropped on the first pass after
            // 10:00 the next day, even if some of its runs never finished.
            if (delayedPollingEntity.getTestRunIds().isEmpty() ||
                DateUtils.addDays(delayedPollingEntity.getRegistrationDate(), 1).before(new Date())
            ) {
                String automaticMessagePollingRequestId = delayedPollingEntity.getAutomaticMessagePollingRequestId();
                // Removed by the request id kept on the entity, which is the id it was created
                // with in prepareAutomaticMessagesPollingRequest and stored under there.
                delayedPollingEntities.remove(automaticMessagePollingRequestId);
                log.debug("delayedPollingEntity with id {} is removed from cache", automaticMessagePollingRequestId);
            } else {
                // Writes back the shortened test run list, because the loop works on a copy.
                delayedPollingEntities.put(entry.getKey(), delayedPollingEntity);
            }
        }
        log.debug("current delayedPollingEntities keys: {}", delayedPollingEntities.keySet());
        return globalPollingRequests;
    }

    /**
     * For each test run, reads its CPI message processing logs by target iFlow and by the
     * correlation ids of its message runs. It sorts the run into "has at least one finished log"
     * and/or "has an unfinished or no log". It also removes the correlation ids of finished logs
     * from the shared "cpiCorrelationIds" set.
     */
    private MplStatusCheckResult checkMessageProcessingLogsStatus(List<String> testRunIds, String organizationId) {
        ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");

        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        // Test runs and message runs are each loaded in one query for all ids instead of once per
        // test run.
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria);

        MessageRunSearchCriteria messageRunSearchCriteria = new MessageRunSearchCriteria(organizationId);
        messageRunSearchCriteria.setTestRunIds(testRunIds);
        List<MessageRun> messageRuns = messageRunDao.searchByCriteria(messageRunSearchCriteria);

        // Grouping by agent means each agent is read once, even when several of its test runs are
        // checked.
        Map<String, List<TestRun>> agentIdToTestRuns = Utils.buildIdToObjectsMapFromList(testRuns, TestRun::getTestSystemAgentId);
        Map<String, List<MessageRun>> testRunIdToMessageRuns = Utils.buildIdToObjectsMapFromList(messageRuns, MessageRun::getTestRunId);
        MplStatusCheckResult mplStatusCheckResult = new MplStatusCheckResult();
        for (Entry<String, List<TestRun>> entry : agentIdToTestRuns.entrySet()) {
            String agentId = entry.getKey();
            Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
            for (TestRun testRun : entry.getValue()) {
                String targetIFlowName = testRun.getDeserializedAdditionalData().getTargetIFlowName();
                // The runtime location is resolved from each run's own target iFlow, so runs of
                // one agent can be queried at different locations.
                String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromIFlow(targetIFlowName, agent);
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);

                // Message runs are matched to the test run by test run id; their correlation ids
                // narrow the log search to this run's messages.
                List<MessageRun> messageRunsOfTheTestCase = testRunIdToMessageRuns.get(testRun.getId());
                Set<String> correlationIds = Utils.getValuesSet(
                    messageRunsOfTheTestCase,
                    messageRun -> messageRun.getDeserializedAdditionalData().getCorrelationId()
                );
                // A run without correlation ids is skipped, so it ends up in neither result list
                // and is neither polled nor delayed.
                if (CollectionUtils.isEmpty(correlationIds)) {
                    log.error("correlationIds are empty for test run {}, messageRunsOfTheTestCase: {}", testRun, messageRunsOfTheTestCase);
                    continue;
                }

                List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogsRetriever.fetchAllMessageProcessingLogsByFilter(
                    requestContext,
                    Filter.builder()
                        .iflowTechnicalNames(IrtUtils.linkedHashSet(testRun.getDeserializedAdditionalData().getTargetIFlowName()))
                        .correlationIds(correlationIds)
                        .build()
                );

                boolean hasFinishedMpls = messageProcessingLogs.stream().anyMatch(this::isMplFinished);
                // No logs yet counts as unfinished. For example, logs [COMPLETED, PROCESSING] put
                // the run in both lists, [FAILED] only in the finished list, and [] only in the
                // unfinished list.
                boolean hasNotFinishedMpls = messageProcessingLogs.isEmpty() ||
                    messageProcessingLogs.stream().anyMatch(messageProcessingLog -> !isMplFinished(messageProcessingLog));

                if (hasFinishedMpls) {
                    mplStatusCheckResult.getTestRunIdsHavingAtLeastOneFinishedMpl().add(testRun.getId());
                }

                if (hasNotFinishedMpls) {
                    mplStatusCheckResult.getTestRunIdsHavingNotFinishedMpls().add(testRun.getId());
                }

                // Only correlation ids of finished logs leave the shared set; unfinished ones stay
                // there.
                for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
                    if (isMplFinished(messageProcessingLog)) {
                        cpiCorrelationIds.remove(messageProcessingLog.getCorrelationId());
                    }
                }
            }
        }
        return mplStatusCheckResult;
    }

    /**
     * A log counts as finished when its status is one of the six terminal statuses listed; any
     * other status, including null, counts as unfinished.
     */
    private boolean isMplFinished(MessageProcessingLog messageProcessingLog) {
        return Arrays.asList("COMPLETED", "FAILED", "ESCALATED", "CANCELLED", "DISCARDED", "ABANDONED").contains(messageProcessingLog.getStatus());
    }

}
