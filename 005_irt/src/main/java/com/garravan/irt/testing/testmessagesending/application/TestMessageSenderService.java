/*
 * Loads the agent to connect and a request context for one test run and inbound message, then
 * hands both to a sender adapter that the factory picks for that message. Failures before that
 * hand-off are written as error text on the message run. A separate handler marks a message run as
 * sent with an error. When sending ends, the matching in-flight entry is removed from a
 * cluster-wide map keyed by agent id, under a per-key lock. Test runs can also be grouped per
 * agent, with PRO best-effort runs that use mock or confidential data listed apart.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.testing.testmessagesending.application.dto.SplitTestRunIdsResult;
import com.garravan.irt.testing.testmessagesending.application.factory.MessageSenderAdapterFactory;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.lang.String.format;

@Slf4j
@Service
@RequiredArgsConstructor
public class TestMessageSenderService {

    private final AgentDao agentDao;
    private final MessageRunDao messageRunDao;

    private final TestRunDao testRunDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;

    private final HazelcastInstance hazelcastInstance;

    private final MessageSenderAdapterFactory messageSenderAdapterFactory;

    /**
     * Pause in milliseconds before each send, because it goes straight to Thread.sleep; the
     * default of 0, or any negative value, skips the pause.
     */
    @Value("${irt.testing.delay-during-message-sending:0}")
    private int delayDuringMessageSending;

    /**
     * Sends the inbound message of the test run through the agent to connect.
     * Errors while resolving the agent or the request context are saved to the message run.
     */
    public void sendMessage(@Header("testRun") TestRun testRun, @Header("inboundMessage") Message inboundMessage) {
        log.debug("#sendMessage(TestRun testRun, Message inboundMessage): {}, {}", testRun, inboundMessage);
        // Every dao call in this class passes false here.
        boolean batchMode = false;

        // An interruption during the pause is only logged, and the send still goes ahead.
        if (delayDuringMessageSending > 0) {
            try {
                Thread.sleep(delayDuringMessageSending);
            } catch (InterruptedException ex) {
                log.error("InterruptedException: ", ex);
            }
        }

        Agent agentToConnect;
        RequestContext requestContext;

        try {
            // A missing agent is checked here so that the message run gets a specific "not found"
            // text instead of the generic one written by the catch below.
            agentToConnect = agentDao.getById(testRun.getIdOfAgentToConnect(), batchMode);
            if (agentToConnect == null) {
                String errorMessage = format("Agent with id %s not found", testRun.getIdOfAgentToConnect());
                log.error(errorMessage);

                messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRun.getId(), inboundMessage.getId(), errorMessage, batchMode);
                return;
            }

            // This call is inside the try, so its failures are also saved on the message run and
            // stop the send.
            requestContext = requestContextCreationService.createRequestContext(agentToConnect);
        } catch (Exception ex) {
            // The text takes ex.getMessage(), so an exception without a message gives "Unexpected
            // error occurred in sendMessage method: null".
            String errorMessage = format("Unexpected error occurred in sendMessage method: %s", ex.getMessage());
            log.error(errorMessage, ex);

            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRun.getId(), inboundMessage.getId(), errorMessage, batchMode);
            return;
        }

        // Exceptions from picking or running the adapter are not caught here and reach the caller;
        // the message run is not updated for them in this method.
        TestMessageSender testMessageSender = messageSenderAdapterFactory.getMessageSenderAdapter(inboundMessage);

        testMessageSender.sendMessage(inboundMessage, testRun, agentToConnect, requestContext, batchMode);
    }

    /**
     * Takes ids and error text from headers and, unlike the error path in sendMessage, also sets
     * the sent-with-error status; batch mode is false.
     */
    public void handleErrorDuringMessageSending(
        @Header("testRunId") String testRunId,
        @Header("inboundMessageId") String inboundMessageId,
        @Header("errorMessage") String errorMessage
    ) {
        messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(
            testRunId,
            inboundMessageId,
            errorMessage,
            false
        );
    }

    /**
     * Removes the send message data of the particular message from the currently processed queue of the agent to connect.
     *
     * @param testRun                        test run which contains the message run to sending
     * @param inboundMessage                 send message data will be built for deleting by testRunId, groupId, inboundMessageId and automaticMessagePollingRequestId
     */
    public void finishMessageSending(
        @Header("testRun") TestRun testRun,
        @Header("inboundMessage") Message inboundMessage,
        @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId
    ) {
        log.debug("#finishMessageSending(TestRun testRun, Message inboundMessage, String automaticMessagePollingRequestId): {}, {}, {}", testRun, inboundMessage, automaticMessagePollingRequestId);

        // Cluster-wide map from agent id to the list of send entries still in progress for that
        // agent.
        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        String agentId = testRun.getIdOfAgentToConnect();
        String systemIdOfAgentToConnect = testRun.getSystemIdOfAgentToConnect();

        // This read is made without the lock; an absent or empty list means there is nothing to
        // remove, so the lock is never taken.
        if (CollectionUtils.isNotEmpty(currentlyProcessedSendMessageDataQueue.get(agentId))) {

            // The callback runs while holding the key's lock, waiting up to 5 minutes; the two
            // texts are used when that wait runs out or is interrupted.
            HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
                currentlyProcessedSendMessageDataQueue,
                agentId,
                (synchronizedList, synchronizedMap) -> {
                    List<SendMessageData> currentlyProcessedSendMessageDataList = (List<SendMessageData>) synchronizedList;
                    // remove works through equals, so this rebuilt entry (test run id, group id,
                    // message id, polling request id, false) only removes a stored entry that
                    // SendMessageData treats as equal.
                    SendMessageData sendMessageData = new SendMessageData(
                        testRun.getId(),
                        inboundMessage.getGroupId(),
                        inboundMessage.getId(),
                        automaticMessagePollingRequestId,
                        false
                    );
                    currentlyProcessedSendMessageDataList.remove(sendMessageData);
                    log.debug("currentlyProcessedSendMessageDataList size for agent {} after deleting: {}", systemIdOfAgentToConnect, currentlyProcessedSendMessageDataList.size());
                    // Hazelcast map values are stored in serialized form, so the edited list has
                    // to be put back for the removal to reach the map.
                    currentlyProcessedSendMessageDataQueue.put(agentId, currentlyProcessedSendMessageDataList);
                },
                5,
                TimeUnit.MINUTES,
                format("Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing removeEntryFromCurrentlyProcessedSendMessageDataQueue. Time elapsed.", agentId),
                format("Interrupted exception occurred while doing removeEntryFromCurrentlyProcessedSendMessageDataQueue. agentId: %s.", agentId)
            );
        }
    }

    /**
     * Splits test run ids to agentId -> list of test run ids for default sending approach and
     * agentId -> List<TestRun> for mock data sending approach that require another sending approach
     *
     * @param testRunIds - test run ids list
     * @return SplitTestRunIdsResult which consists of agentId -> list of test run ids for default sending approach and
     * agentId -> List<TestRun> for mock data sending approach that require another sending approach
     */
    public SplitTestRunIdsResult splitTestRunIds(@Header("organizationId") String organizationId, List<String> testRunIds) {
        log.debug("#splitTestRunIds(String organizationId, List<String> testRunIds): {}, {}", organizationId, testRunIds);
        boolean batchMode = false;

        // The search is limited to the given organization as well as to the given ids.
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        List<TestRun> testRuns = testRunDao.searchByCriteria(testRunSearchCriteria, batchMode);

        // The test object ids of all runs are gathered so that their integration objects come back
        // in one search.
        List<String> testIntegrationObjectIds = Utils.getValuesList(testRuns, TestRun::getTestObjectId);

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(testIntegrationObjectIds);
        // Object data and test configuration are loaded up front because the loop reads
        // getTestConfiguration and getConcreteObjectData.
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        // Links each run to its integration object, which getTestIntegrationObject returns in the
        // loop.
        TestRun.fillTestObjects(testRuns, integrationObjects);

        Map<String, List<String>> agentIdToSimpleTestRunIds = new HashMap<>();
        Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting = new HashMap<>();

        for (TestRun testRun : testRuns) {
            String agentIdToConnectForSimpleTestRuns = testRun.getIdOfAgentToConnect();
            IntegrationObject testIntegrationObject = testRun.getTestIntegrationObject();

            // Every run is added here, keyed by agent to connect, so a run picked for mock-data
            // sending below is listed in both maps.
            List<String> simpleTestRunIds = agentIdToSimpleTestRunIds.computeIfAbsent(agentIdToConnectForSimpleTestRuns, key -> new ArrayList<>());
            simpleTestRunIds.add(testRun.getId());

            // A run is picked only if it is on PRO and either its configuration asks for mock data
            // or it has confidential data; the scenario must also be BEST_EFFORT. For example, a
            // confidential PRO run with BEST_EFFORT goes into both maps, while the same run with
            // another processing type goes only into the first.
            if (
                Platform.PRO.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())
                    && (
                    (testIntegrationObject.getTestConfiguration() != null && testIntegrationObject.getTestConfiguration().isTestWithMockData()) || testRun.isHasConfidentialData()
                )
            ) {
                ProIntegrationObjectData proIntegrationObjectData = testIntegrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
                if (ProcessingType.BEST_EFFORT.equals(proIntegrationObjectData.getDeserializedAdditionalData().getScenarioProcessingType())) {
                    // This map is keyed by the test system agent id, not by the agent to connect
                    // used in the first map.
                    List<TestRun> testRunsRelatedToBeWithMockDataTesting = agentIdToTestRunsRelatedToBeWithMockDataTesting.computeIfAbsent(testRun.getTestSystemAgentId(), key -> new ArrayList<>());
                    testRunsRelatedToBeWithMockDataTesting.add(testRun);
                }
            }

        }
        return new SplitTestRunIdsResult(agentIdToSimpleTestRunIds, agentIdToTestRunsRelatedToBeWithMockDataTesting);
    }
}
