/*
 * Throttles message sending per agent through two distributed Hazelcast maps keyed by agent id,
 * one holding waiting message groups and the other the messages handed out for sending.
 * enqueueTestMessageGroupDataList appends groups under the key lock of the first map.
 * getNeededPartOfMessages locks the queue key, then the in-flight key while still holding the
 * first lock, expands waiting groups into messages until the free capacity is used, and writes
 * both maps back. hasQueuedMessages reads without locking, and
 * cleanTestMessageGroupDataQueueByTestRuns filters both maps by test run id. Every value is
 * replaced as a whole list, never edited in place.
 */
package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Sends test messages of an agent in portions. Message groups to send wait per agent (id of the
 * agent to connect) in the Hazelcast map "testMessageGroupDataQueue"; the messages being sent are
 * tracked per agent in "currentlyProcessedSendMessageDataQueue" (the sender removes each message
 * from there when it is finished). A portion is taken only while fewer than the allowed number of
 * messages are in flight for the agent.
 */
@Slf4j
@Service("partialTestCaseRunningService")
public class PartialTestCaseRunningService {

    /**
     * Map names are package-visible so that other classes in this package can address the same
     * distributed maps.
     */
    static final String TEST_MESSAGE_GROUP_DATA_QUEUE = "testMessageGroupDataQueue";
    static final String CURRENTLY_PROCESSED_SEND_MESSAGE_DATA_QUEUE = "currentlyProcessedSendMessageDataQueue";

    private final HazelcastInstance hazelcastInstance;
    private final TestCaseRunningHelperService testCaseRunningHelperService;
    private final int maxCountOfSimultaneouslySentMessagesPerAgent;

    /**
     * The in-flight limit per agent comes from configuration and defaults to 50.
     */
    public PartialTestCaseRunningService(
        HazelcastInstance hazelcastInstance,
        TestCaseRunningHelperService testCaseRunningHelperService,
        @Value("${irt.testing.max-count-of-simultaneously-sent-messages-per-agent:50}") int maxCountOfSimultaneouslySentMessagesPerAgent
    ) {
        this.hazelcastInstance = hazelcastInstance;
        this.testCaseRunningHelperService = testCaseRunningHelperService;
        this.maxCountOfSimultaneouslySentMessagesPerAgent = maxCountOfSimultaneouslySentMessagesPerAgent;
    }

    /**
     * Appends message groups to the queue of the agent.
     */
    public void enqueueTestMessageGroupDataList(String agentId, List<TestMessageGroupData> testMessageGroupDataList) {
        if (CollectionUtils.isEmpty(testMessageGroupDataList)) {
            return;
        }
        IMap<String, List<TestMessageGroupData>> queue = hazelcastInstance.getMap(TEST_MESSAGE_GROUP_DATA_QUEUE);
        // The read-modify-write runs under the agent's key lock, waiting up to five minutes; the
        // two strings are the messages for a lock timeout and for an interrupted wait.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            queue,
            agentId,
            (queuedList, synchronizedMap) -> {
                // Changes reach the map only through the put below, so the stored list is copied
                // and written back as a whole.
                List<TestMessageGroupData> newList = queuedList == null ? new ArrayList<>() : new ArrayList<>(queuedList);
                for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
                    // contains relies on TestMessageGroupData equality, so enqueueing the same
                    // group twice keeps one entry; duplicates within the passed list are dropped
                    // too.
                    if (!newList.contains(testMessageGroupData)) {
                        newList.add(testMessageGroupData);
                    }
                }
                synchronizedMap.put(agentId, newList);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for %s key %s while doing enqueueTestMessageGroupDataList. Time elapsed.", TEST_MESSAGE_GROUP_DATA_QUEUE, agentId),
            String.format("Interrupted exception occurred while doing enqueueTestMessageGroupDataList. agentId: %s.", agentId)
        );
    }

    /**
     * Camel bean entry point (body: id of the agent to connect). Takes as many queued message groups
     * of the agent as fit into the free sending capacity, registers their messages as currently
     * processed and returns them for sending. Returns an empty list when nothing can be sent now.
     */
    public List<SendMessageData> getNeededPartOfMessages(String agentId, @Header("organizationId") String organizationId) {
        log.debug("#getNeededPartOfMessages(String agentId, String organizationId): {}, {}", agentId, organizationId);
        IMap<String, List<TestMessageGroupData>> queue = hazelcastInstance.getMap(TEST_MESSAGE_GROUP_DATA_QUEUE);
        IMap<String, List<SendMessageData>> currentlyProcessedQueue = hazelcastInstance.getMap(CURRENTLY_PROCESSED_SEND_MESSAGE_DATA_QUEUE);

        List<SendMessageData> result = HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
            queue,
            agentId,
            (queuedList, synchronizedQueue) -> {
                // With nothing queued, the in-flight map is neither locked nor changed.
                if (CollectionUtils.isEmpty(queuedList)) {
                    return new ArrayList<SendMessageData>();
                }
                // The in-flight key is locked while the queue key is still held, so the take and
                // the in-flight registration for this agent happen together.
                return HazelcastUtils.processSynchronizedFunctionWithHazelcastMap(
                    currentlyProcessedQueue,
                    agentId,
                    (processedList, synchronizedProcessedQueue) -> {
                        List<SendMessageData> currentlyProcessed = processedList == null ? new ArrayList<>() : new ArrayList<>(processedList);
                        // The free capacity is zero or negative when the agent already has the
                        // limit or more in flight, and then no group is taken.
                        int freeCapacity = maxCountOfSimultaneouslySentMessagesPerAgent - currentlyProcessed.size();
                        List<TestMessageGroupData> remaining = new ArrayList<>(queuedList);
                        List<SendMessageData> portion = new ArrayList<>();
                        // Whole groups are taken: the first one whenever capacity is positive,
                        // further ones only while the portion is smaller than the free capacity,
                        // so a portion can exceed it. Example: capacity 10 with groups of 8 and 5
                        // messages; the first gives 8, 8 < 10 takes the second, and the portion
                        // ends at 13.
                        while (!remaining.isEmpty() && (portion.isEmpty() ? freeCapacity > 0 : portion.size() < freeCapacity)) {
                            TestMessageGroupData testMessageGroupData = remaining.remove(0);
                            // Groups are expanded one at a time so that the capacity check runs
                            // after each group; the messages of every returned group id go into
                            // the portion.
                            Map<String, List<SendMessageData>> groupIdToSendMessageData = testCaseRunningHelperService.getGroupIdToSendMessageDataList(
                                List.of(testMessageGroupData), organizationId
                            );
                            groupIdToSendMessageData.values().forEach(portion::addAll);
                        }
                        // The handed-out messages count against the capacity of later calls until
                        // they leave the in-flight list.
                        currentlyProcessed.addAll(portion);
                        synchronizedProcessedQueue.put(agentId, currentlyProcessed);
                        // The queue keeps only the groups not taken, in their original order; a
                        // fully emptied queue is stored as an empty list, not removed.
                        synchronizedQueue.put(agentId, remaining);
                        return portion;
                    },
                    5,
                    TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for %s key %s while doing getNeededPartOfMessages. Time elapsed.", CURRENTLY_PROCESSED_SEND_MESSAGE_DATA_QUEUE, agentId),
                    String.format("Interrupted exception occurred while doing getNeededPartOfMessages. agentId: %s.", agentId),
                    new ArrayList<>()
                );
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for %s key %s while doing getNeededPartOfMessages. Time elapsed.", TEST_MESSAGE_GROUP_DATA_QUEUE, agentId),
            String.format("Interrupted exception occurred while doing getNeededPartOfMessages. agentId: %s.", agentId),
            new ArrayList<>()
        );
        log.debug("{} messages of agent {} will be sent", result.size(), agentId);
        return result;
    }

    /**
     * True when message groups of the agent are still waiting.
     */
    public boolean hasQueuedMessages(String agentId) {
        // Read without taking the key lock; a missing key and an empty list both give false.
        IMap<String, List<TestMessageGroupData>> queue = hazelcastInstance.getMap(TEST_MESSAGE_GROUP_DATA_QUEUE);
        return CollectionUtils.isNotEmpty(queue.get(agentId));
    }

    /**
     * Drops the queued and in-flight entries of the given test runs (e.g. when they are deleted).
     */
    public void cleanTestMessageGroupDataQueueByTestRuns(List<TestRun> testRuns, String organizationId) {
        log.debug("#cleanTestMessageGroupDataQueueByTestRuns(List<TestRun> testRuns, String organizationId): {}, {}", CollectionUtils.size(testRuns), organizationId);
        // A null or empty list returns before any map is touched.
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        Set<String> testRunIds = new HashSet<>();
        Set<String> agentIds = new HashSet<>();
        for (TestRun testRun : testRuns) {
            testRunIds.add(testRun.getId());
            // Entries are searched only under the agent ids of the given runs; a run without an
            // agent id adds no key.
            if (testRun.getIdOfAgentToConnect() != null) {
                agentIds.add(testRun.getIdOfAgentToConnect());
            }
        }
        IMap<String, List<TestMessageGroupData>> queue = hazelcastInstance.getMap(TEST_MESSAGE_GROUP_DATA_QUEUE);
        IMap<String, List<SendMessageData>> currentlyProcessedQueue = hazelcastInstance.getMap(CURRENTLY_PROCESSED_SEND_MESSAGE_DATA_QUEUE);
        // Each agent's two maps are filtered under separate locks, one map after the other, not in
        // one combined step.
        for (String agentId : agentIds) {
            removeEntriesOfTestRuns(queue, agentId, testRunIds, TestMessageGroupData::getTestRunId);
            removeEntriesOfTestRuns(currentlyProcessedQueue, agentId, testRunIds, SendMessageData::getTestRunId);
        }
    }

    /**
     * Works for both value types: the fetcher yields an entry's test run id, and entries whose id
     * is in testRunIds are removed.
     */
    private <T> void removeEntriesOfTestRuns(IMap<String, List<T>> map, String agentId, Collection<String> testRunIds, java.util.function.Function<T, String> testRunIdFetcher) {
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            map,
            agentId,
            (list, synchronizedMap) -> {
                // A missing or empty list is left as it is, so no empty entry is created for the
                // agent.
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                List<T> newList = new ArrayList<>(list);
                // Entries of other test runs stay in place and keep their order.
                newList.removeIf(entry -> testRunIds.contains(testRunIdFetcher.apply(entry)));
                synchronizedMap.put(agentId, newList);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for key %s while doing cleanTestMessageGroupDataQueueByTestRuns. Time elapsed.", agentId),
            String.format("Interrupted exception occurred while doing cleanTestMessageGroupDataQueueByTestRuns. agentId: %s.", agentId)
        );
    }
}
