/*
 * Turns test message groups into one send request per inbound message. All inbound messages of the
 * listed groups are fetched in a single DAO search for the organization, bucketed by group id, and
 * each message is paired with its group's test run id, polling request id and polling flag.
 * getSendMessageDataList flattens the per-group map that getGroupIdToSendMessageDataList builds,
 * taking its arguments from Camel message headers.
 */
package com.garravan.irt.testing.testcase.run;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class TestCaseRunningHelperService {

    private final MessageDao messageDao;

    public List<SendMessageData> getSendMessageDataList(@Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
                                                        @Header("organizationId") String organizationId) {
        log.debug("#getSendMessageDataList(List<TestMessageGroupData> testMessageGroupDataList, String organizationId): {}, {}",
            CollectionUtils.size(testMessageGroupDataList), organizationId
        );

        // Flattening follows the map's iteration order, so the output is not ordered by the input
        // groups; within a group the entries keep the order of the fetched messages.
        Map<String, List<SendMessageData>> groupIdToSendMessageDataList = getGroupIdToSendMessageDataList(testMessageGroupDataList, organizationId);
        List<SendMessageData> sendMessageDataList = new ArrayList<>();
        for (List<SendMessageData> sendMessageDataListForGroup : groupIdToSendMessageDataList.values()) {
            sendMessageDataList.addAll(sendMessageDataListForGroup);
        }
        return sendMessageDataList;
    }

    public Map<String, List<SendMessageData>> getGroupIdToSendMessageDataList(List<TestMessageGroupData> testMessageGroupDataList, String organizationId) {
        log.debug(
            "#getGroupIdToSendMessageDataList(List<TestMessageGroupData> testMessageGroupDataList, String organizationId): {}, {}",
            CollectionUtils.size(testMessageGroupDataList), organizationId
        );

        List<String> groupIds = Utils.getValuesList(testMessageGroupDataList, TestMessageGroupData::getGroupId);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(groupIds);
        messageSearchCriteria.setDirection(Direction.INBOUND);

        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, false);
        // Messages are bucketed by group id so each input group can find its inbound messages
        // without another query.
        Map<String, List<Message>> groupIdToInboundMessages = Utils.buildIdToObjectsMapFromList(messages, Message::getGroupId);
        Map<String, List<SendMessageData>> groupIdToSendMessageData = new HashMap<>();
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            // A group with no inbound messages gets an empty list here, so it yields no send data
            // yet still appears as a key with an empty list in the result.
            List<Message> inboundMessagesInTheSameGroup = groupIdToInboundMessages.computeIfAbsent(
                testMessageGroupData.getGroupId(), k -> new ArrayList<>()
            );
            List<SendMessageData> sendMessageDataList = new ArrayList<>();
            for (Message inboundMessage : inboundMessagesInTheSameGroup) {
                sendMessageDataList.add(
                    new SendMessageData(
                        testMessageGroupData.getTestRunId(),
                        inboundMessage.getGroupId(),
                        inboundMessage.getId(),
                        testMessageGroupData.getAutomaticMessagePollingRequestId(),
                        testMessageGroupData.isDisableAutomaticPolling()
                    )
                );
            }

            // When two input items share a group id, both append to the same list, and every entry
            // carries its own item's test run id; for example, two test runs on group G with 3
            // inbound messages give 6 entries under G.
            List<SendMessageData> sendMessageDataListForGroup = groupIdToSendMessageData.computeIfAbsent(
                testMessageGroupData.getGroupId(), k -> new ArrayList<>()
            );
            sendMessageDataListForGroup.addAll(sendMessageDataList);
        }

        return groupIdToSendMessageData;
    }
}
