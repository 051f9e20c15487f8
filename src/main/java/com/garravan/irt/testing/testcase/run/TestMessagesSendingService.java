package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.polling.cpi.CpiIFlowAutomaticPollingService;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSenderService;
import com.garravan.irt.testing.testmessagesending.application.dto.SplitTestRunIdsResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Camel bean steps of the regression test message sending: queueing the message groups of test
 * runs per agent to connect, and preparing the headers the sender reads for one message.
 */
@Slf4j
@Service("testMessagesSendingService")
@RequiredArgsConstructor
public class TestMessagesSendingService {

    private final TestMessageSenderService testMessageSenderService;
    private final TestRunService testRunService;
    private final TestRunDao testRunDao;
    private final MessageDao messageDao;
    private final PartialTestCaseRunningService partialTestCaseRunningService;
    private final CpiIFlowAutomaticPollingService cpiIFlowAutomaticPollingService;

    /**
     * Queues the message groups of the test runs (only the not sent ones when resending) in the
     * queue of their agent to connect and returns the ids of the agents having new entries.
     */
    public List<String> queueTestRuns(
        Collection<String> testRunIds,
        @Header("organizationId") String organizationId,
        @Header("resendingMessages") Boolean resendingMessages,
        @Header("disableAutomaticPolling") Boolean disableAutomaticPolling
    ) {
        log.debug("#queueTestRuns: {}, {}, {}, {}", testRunIds, organizationId, resendingMessages, disableAutomaticPolling);
        List<String> agentIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(testRunIds)) {
            return agentIds;
        }
        SplitTestRunIdsResult splitTestRunIdsResult = testMessageSenderService.splitTestRunIds(organizationId, new ArrayList<>(testRunIds));
        boolean automaticPollingDisabled = Boolean.TRUE.equals(disableAutomaticPolling);
        String automaticMessagePollingRequestId = automaticPollingDisabled
            ? null
            : cpiIFlowAutomaticPollingService.registerNewAutomaticMessagePollingRequest(organizationId, splitTestRunIdsResult);

        for (Map.Entry<String, List<String>> agentIdToTestRunIds : splitTestRunIdsResult.getAgentIdToTestRunIds().entrySet()) {
            String agentId = agentIdToTestRunIds.getKey();
            List<TestMessageGroupData> testMessageGroupDataList = Boolean.TRUE.equals(resendingMessages)
                ? testRunService.getTestMessageGroupDataListForResendMessages(organizationId, agentId, agentIdToTestRunIds.getValue())
                : testRunDao.selectMessagesForRegressionTestRunning(agentIdToTestRunIds.getValue(), false);
            for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
                testMessageGroupData.setDisableAutomaticPolling(automaticPollingDisabled);
                testMessageGroupData.setAutomaticMessagePollingRequestId(automaticMessagePollingRequestId);
            }
            if (!testMessageGroupDataList.isEmpty()) {
                partialTestCaseRunningService.enqueueTestMessageGroupDataList(agentId, testMessageGroupDataList);
                agentIds.add(agentId);
            }
        }
        return agentIds;
    }

    /**
     * Sets the headers testRun, inboundMessage, automaticMessagePollingRequestId, testRunId and
     * inboundMessageId for the message in the body.
     */
    public void prepareMessageSending(SendMessageData sendMessageData, Exchange exchange) {
        TestRun testRun = testRunDao.getById(sendMessageData.getTestRunId());
        Message inboundMessage = messageDao.selectById(sendMessageData.getMessageId());
        exchange.getIn().setHeader("testRunId", sendMessageData.getTestRunId());
        exchange.getIn().setHeader("inboundMessageId", sendMessageData.getMessageId());
        exchange.getIn().setHeader("testRun", testRun);
        exchange.getIn().setHeader("inboundMessage", inboundMessage);
        exchange.getIn().setHeader("automaticMessagePollingRequestId", sendMessageData.getAutomaticMessagePollingRequestId());
        if (testRun == null || inboundMessage == null) {
            throw new IllegalStateException(String.format(
                "Test run %s or inbound message %s doesn't exist anymore", sendMessageData.getTestRunId(), sendMessageData.getMessageId()
            ));
        }
    }

    public boolean hasQueuedMessages(@Header("agentId") String agentId) {
        return partialTestCaseRunningService.hasQueuedMessages(agentId);
    }
}
