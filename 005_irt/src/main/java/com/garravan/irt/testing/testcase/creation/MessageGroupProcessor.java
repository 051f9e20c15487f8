/*
 * Sorts messages that have no test case yet into groups keyed by group id. Each group holds a list
 * of inbound messages and a map of outbound lists keyed by outbound group id. Only groups that
 * have at least one inbound message, and whose messages all carry a payload id, are returned, in
 * first-seen order. When asked, it throws if fewer complete groups remain than the requested
 * count.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class MessageGroupProcessor {

    /**
     * Each returned value pairs the group's inbound list with its outbound lists. When the check
     * flag is set, expectedCountOfMessageGroups is unboxed in the comparison, so it must not be
     * null then.
     */
    public static Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupAndFilterMessagesForTestCaseCreation(
        List<Message> messages,
        Integer expectedCountOfMessageGroups,
        boolean checkIfCountOfFilteredMessagesIsEqualToRequestedCount,
        IntegrationObject agentObject
    ) {
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = new LinkedHashMap<>();

        // MutablePair lets the inbound list start as null and be created on the first inbound
        // message. LinkedHashMap keeps groups in the order they first appear.
        Map<String, MutablePair<List<Message>, Map<String, List<Message>>>> groupedMessages = new LinkedHashMap<>();
        for (Message message : messages) {

            if (message.getTestCaseId() != null) {
                // skip messages which belong to previously created test cases
                continue;
            }

            // The entry is created before the direction is checked, so a group with only outbound
            // or other-direction messages still gets an entry, with a null inbound list.
            if (!groupedMessages.containsKey(message.getGroupId())) {
                groupedMessages.put(
                    message.getGroupId(),
                    new MutablePair<>(null, new LinkedHashMap<>())
                );
            }

            // Messages with any other direction add nothing to the group beyond its entry.
            switch (message.getDirection()) {
                case INBOUND:
                    if (groupedMessages.get(message.getGroupId()).getLeft() == null) {
                        groupedMessages.get(message.getGroupId()).setLeft(new ArrayList<>());
                    }
                    groupedMessages.get(message.getGroupId()).getLeft().add(message);
                    break;
                case OUTBOUND:
                    if (!groupedMessages.get(message.getGroupId()).getRight().containsKey(message.getOutboundGroupId())) {
                        groupedMessages.get(message.getGroupId()).getRight().put(
                            message.getOutboundGroupId(),
                            new ArrayList<>()
                        );
                    }
                    groupedMessages.get(message.getGroupId()).getRight().get(message.getOutboundGroupId()).add(message);
                    break;
                default:
                    break;
            }
        }

        int countNotReceivedTotal = 0;
        for (Map.Entry<String, MutablePair<List<Message>, Map<String, List<Message>>>> messageGroupEntry : groupedMessages.entrySet()) {
            String groupId = messageGroupEntry.getKey();
            Pair<List<Message>, Map<String, List<Message>>> messageGroup = messageGroupEntry.getValue();

            // isEmpty is true for both a null and an empty inbound list.
            if (CollectionUtils.isEmpty(messageGroup.getLeft())) {
                // groups without inbound messages are dropped; groups without outbound messages go through the payload check below
                continue;
            }

            // For example, a group with two inbound messages and three outbound messages, one of
            // them without a payload id, gets a count of 1 and is skipped.
            int countNotReceivedForGroup = 0;

            for (Message inboundMessage : messageGroup.getLeft()) {
                if (inboundMessage.getPayloadId() == null) {
                    countNotReceivedForGroup++;
                }
            }

            for (Map.Entry<String, List<Message>> outboundMessageGroup : messageGroup.getRight().entrySet()) {
                for (Message outboundMessage : outboundMessageGroup.getValue()) {
                    if (outboundMessage.getPayloadId() == null) {
                        countNotReceivedForGroup++;
                    }
                }
            }

            // The total counts messages without a payload across every group that has inbound
            // messages, including groups excluded here.
            countNotReceivedTotal += countNotReceivedForGroup;

            if (countNotReceivedForGroup > 0) {
                // we should receive all inbound and outbound messages for the processing
                continue;
            }

            filteredGroupedMessages.put(groupId, messageGroup);
        }

        // Only a shortfall fails. If more groups are complete than expected, all of them are
        // returned. For example, an expected count of 3 with 2 complete groups throws.
        if (checkIfCountOfFilteredMessagesIsEqualToRequestedCount && filteredGroupedMessages.size() < expectedCountOfMessageGroups) {

            String errorMessage = "Couldn't create test cases for %s object. Expected count of message groups in request: %d. Available count of message groups: %d.\n%s".formatted(
                agentObject.getObjectData().getTitle(),
                expectedCountOfMessageGroups,
                filteredGroupedMessages.size(),
                countNotReceivedTotal > 0 ? String.format("%d message still have not been downloaded from remote database. Try again later.", countNotReceivedTotal) : ""
            );

            throw new ApplicationException(errorMessage);
        }

        return filteredGroupedMessages;
    }
}
