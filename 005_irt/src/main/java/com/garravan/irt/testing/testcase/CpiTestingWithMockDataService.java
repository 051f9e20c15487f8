/*
 * Serves recorded message payloads as mock responses during a test run. Given a correlation id and
 * a step's split and multicast coordinates, it finds the recorded message for that step and the
 * next message in the same branch, then returns the next message's payload as the body and its
 * changed trace properties as headers. The correlation id must be present in a shared Hazelcast
 * set, and its second "|"-separated segment names the inbound message. Groups migrated from PI in
 * best-effort mode are resolved by processing stage instead of step matching. Several matches for
 * the same coordinates are rotated through with a counter kept in a Hazelcast map.
 */
package com.garravan.irt.testing.testcase;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.testingtool.dto.GetMessagesByFilterResponse;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.service.MessageSearchService;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.testcase.dto.mock.MatchedMessage;
import com.garravan.irt.testing.testcase.dto.mock.MockServiceDuplicatesResolverKey;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class CpiTestingWithMockDataService {

    private final MessageMapper messageMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final MessageSearchService messageSearchService;
    /**
     * Supplies the set of accessible correlation ids and the duplicates counter map, both
     * cluster-wide structures, so every node using the same cluster sees the same state.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Returns 200 with the next payload and headers, 200 with an empty body when the matched
     * message is the last in its branch, or 500 carrying the exception text for any failure,
     * including the ApplicationExceptions raised here.
     */
    public ResponseEntity<String> findMockDataForTesting(
            String stepId, Integer splitIndex, Integer multicastIndex, String garravanSplitIndex, String garravanMulticastIndex, String correlationId, boolean ignoreBranchId
    ) {
        try {
            log.debug("#findMockDataForTesting(String stepId, String splitIndex, Integer multicastIndex, String garravanSplitIndex, String garravanMulticastIndex, String correlationId, boolean ignoreBranchId): {}, {}, {}, {}, {}, {}, {}",
                stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, correlationId, ignoreBranchId);
            // Membership in this shared set gates access: an unregistered correlation id is
            // rejected before any database lookup.
            ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");
            if (!cpiCorrelationIds.contains(correlationId)) {
                throw new ApplicationException(String.format("Messages related to correlationId %s are no longer accessible", correlationId));
            }
            // For "a|b|c" the inbound message id is "b"; an id with no "|" makes the index access
            // throw, which the catch below turns into a 500.
            String[] splittedCorrelationId = StringUtils.split(correlationId, "|");
            String inboundMessageId = splittedCorrelationId[1];
            Message inboundMessage = messageMapper.selectById(inboundMessageId);
            if (inboundMessage == null) {
                throw new ApplicationException(String.format("Message with id %s is not found", inboundMessageId));
            }
            String organizationId = inboundMessage.getOrganizationId();
            String groupId = inboundMessage.getGroupId();
            Message firstMessage = null;
            Message secondMessage = null;
            // A group counts as migrated from PI when the inbound message carries a "from" value
            // and sits at BEFORE_SENDER_MAPPING; only best-effort processing takes the stage-based
            // path, and everything else falls through to step matching.
            boolean messageGroupIsMigratedFromPiSystem = inboundMessage.getDeserializedAdditionalData().getFrom() != null
                && inboundMessage.getStage() == MessageProcessingStage.BEFORE_SENDER_MAPPING;
            if (messageGroupIsMigratedFromPiSystem && inboundMessage.getProcessingType() == ProcessingType.BEST_EFFORT) {
                // The first message is the group's after-sender-mapping record. The second prefers
                // the sync service response and falls back to the after-result-mapping record, and
                // a missing pair throws.
                firstMessage = findPiMessageInTheBEGroup(groupId, MessageProcessingStage.AFTER_SENDER_MAPPING, organizationId)
                    .orElseThrow(() -> new ApplicationException(String.format("Couldn't find after sender mapping result by group id %s", groupId)));
                // for some scenarios it's needed to use AFTER_RESULT_MAPPING

                secondMessage = findPiMessageInTheBEGroup(groupId, MessageProcessingStage.SYNC_SERVICE_RESPONSE, organizationId)
                    .orElseGet(
                        () -> findPiMessageInTheBEGroup(groupId, MessageProcessingStage.AFTER_RESULT_MAPPING, organizationId)
                            .orElseThrow(() -> new ApplicationException(String.format("Couldn't find neither sync service response nor after result mapping message by group id %s", groupId)))
                    );
            } else {
                // The list comes sorted by branch id and then child count, or by child count alone
                // when branches are ignored; the forward scans below depend on that order.
                List<Message> messages = getProcessExchangeMessages(organizationId, groupId, ignoreBranchId);
                Map<String, Message> branchIdToLastMessage = getBranchIdToLastMessageMap(messages);
                int firstMessageIndex = 0;
                List<MatchedMessage> matchedMessages = new ArrayList<>();
                // Collects every message whose coordinates match, together with its list position,
                // because that position is where the search for the following message starts.
                for (int i = 0; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
                    // Null and empty garravan indexes count as equal, while split and multicast
                    // indexes must match exactly, including null.
                    if (
                        stepId.equals(deserializedAdditionalData.getModelStepId()) &&
                            Objects.equals(splitIndex, deserializedAdditionalData.getSplitIndex()) &&
                            Objects.equals(multicastIndex, deserializedAdditionalData.getMulticastIndex()) &&
                            Objects.equals(StringUtils.defaultString(garravanSplitIndex), StringUtils.defaultString(deserializedAdditionalData.getGarravanSplitIndex())) &&
                            Objects.equals(StringUtils.defaultString(garravanMulticastIndex), StringUtils.defaultString(deserializedAdditionalData.getGarravanMulticastIndex()))
                    ) {
                        matchedMessages.add(new MatchedMessage(message, i));
                    }
                }
                MatchedMessage matchedMessage = null;
                // Exactly one match is used directly and several go through the rotating counter.
                // With zero matches firstMessage stays null and the exception below is thrown.
                if (matchedMessages.size() == 1) {
                    matchedMessage = matchedMessages.get(0);
                } else if (matchedMessages.size() > 1) {
                    matchedMessage = useCacheToFindMessageAmongDuplicates(correlationId, stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex, matchedMessages);
                }


                if (matchedMessage != null) {
                    firstMessage = matchedMessage.getMessage();
                    firstMessageIndex = matchedMessage.getIndexInTheList();
                }

                if (firstMessage == null) {
                    throw new ApplicationException(
                        String.format(
                            "Cannot find a message by groupId = %s, activity = processExchange, stepId = %s, splitIndex = %d, multicastIndex = %d garravanSplitIndex = %s, garravanMulticastIndex = %s",
                            groupId, stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMulticastIndex
                        )
                    );
                }
                // The scan starts at the first message itself, which is never chosen because its
                // child count is not higher than its own. Given the sort, the first hit is the
                // next step in the branch: child counts 3, 5, 7 with the first at 3 give the
                // message at 5. With ignoreBranchId the next higher child count in any branch
                // qualifies.
                String firstMessageBranchId = firstMessage.getDeserializedAdditionalData().getBranchId();
                Integer firstMessageChildCount = firstMessage.getDeserializedAdditionalData().getChildCount();
                for (int i = firstMessageIndex; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
                    boolean messageHasHigherChildCountThanFirstMessage = deserializedAdditionalData.getChildCount() > firstMessageChildCount;
                    boolean branchIdMatchesToFirstMessageOrIgnored = firstMessageBranchId.equals(deserializedAdditionalData.getBranchId()) || ignoreBranchId;

                    if (branchIdMatchesToFirstMessageOrIgnored && messageHasHigherChildCountThanFirstMessage) {
                        secondMessage = message;
                        break;
                    }
                }
                // The map holds references taken from the same list, so identity comparison tells
                // whether the first message is its branch's highest child count.
                if (secondMessage == null && branchIdToLastMessage.get(firstMessage.getDeserializedAdditionalData().getBranchId()) == firstMessage) { // last message in the branch
                    return ResponseEntity.ok()
                        .body("");
                } else if (secondMessage == null) {
                    // Reached when no later message beats the first's child count, yet the first
                    // message is not the one the map recorded, for example when it ties with an
                    // earlier message of the same count.
                    throw new ApplicationException(String.format("Cannot find message by groupId = %s, branchId = %s having stepNumber higher than %s", groupId, firstMessageBranchId, firstMessageChildCount));
                } else if (firstMessage.getDeserializedAdditionalData().getModelStepId().equals(secondMessage.getDeserializedAdditionalData().getModelStepId())) {
                    // Two consecutive messages in one branch with the same model step id are
                    // treated as an inconsistent recording.
                    throw new ApplicationException(
                        String.format(
                            "Cannot find mock data due to unexpected state: stepId %s of the requested message is equal to stepId of the next message in the same branch",
                            stepId

                        )
                    );
                }
            }
            // The body is the second message's payload, loaded within the inbound message's
            // organization, decompressed, and decoded as UTF-8.
            HttpHeaders responseHeaders = buildHttpHeaders(firstMessage, secondMessage);
            BlobStoreEntry payload = blobStoreEntryMapper.getByIdAndOrganizationId(secondMessage.getPayloadId(), organizationId);
            payload.decompress();
            String body = new String(payload.getPayload(), StandardCharsets.UTF_8);
            return ResponseEntity.ok()
                .headers(responseHeaders)
                .body(body);
        } catch (Exception ex) {
            // Catching Exception means database and indexing errors get the same 500 treatment as
            // the explicit ApplicationExceptions, with the exception message as the body.
            log.error("Cannot provide mock data successfully: ", ex);
            return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(ex.getMessage());
        }
    }

    /**
     * Tries activity "processExchange" first and then the literal activity value
     * "${determineDuringFirstRun}", throwing only when both queries return nothing.
     */
    private List<Message> getProcessExchangeMessages(String organizationId, String groupId, boolean ignoreBranchId) {
        List<Message> messages = getMessagesByFilter(groupId, "processExchange", ignoreBranchId, organizationId);
        if (CollectionUtils.isEmpty(messages)) {
            messages = getMessagesByFilter(groupId, "${determineDuringFirstRun}", ignoreBranchId, organizationId);
            if (CollectionUtils.isEmpty(messages)) {
                throw new ApplicationException(
                    String.format("Cannot find messages by groupId = '%s' and activity = 'processExchange' or '%s'", groupId, "${determineDuringFirstRun}"
                ));
            }
        }
        return messages;
    }

    private List<Message> getMessagesByFilter(String groupId, String activity, boolean ignoreBranchId, String organizationId) {
        MessageFilter messageFilter = new MessageFilter(organizationId);
        messageFilter.setCountOfObjectsOnPage(0);
        messageFilter.setCountOfSkippedObjects(0);
        messageFilter.setGroupId(groupId);
        messageFilter.setActivity(activity);
        List<SortEntity> sortEntities = new ArrayList<>();
        // Sorting by branch first keeps each branch's messages together in child-count order.
        // Without it, messages from all branches interleave by child count alone.
        if (!ignoreBranchId) {
            sortEntities.add(new SortEntity("BRANCH_ID", SortEntity.SortDirection.ASC));
        }
        sortEntities.add(new SortEntity("CHILD_COUNT", SortEntity.SortDirection.ASC));
        messageFilter.setSortEntities(sortEntities);
        GetMessagesByFilterResponse getMessagesByFilterResponse = messageSearchService.getMessagesByFilter(messageFilter);
        return getMessagesByFilterResponse.getMessages();
    }

    /**
     * Returns the first message the search yields for the group at the given stage, or empty when
     * none exists; it applies no ordering of its own.
     */
    private Optional<Message> findPiMessageInTheBEGroup(
        String groupId,
        MessageProcessingStage stage,
        String organizationId) {
        return messageSearchService.searchByCriteria(
            MessageSearchCriteria.builder(organizationId).groupIds(Collections.singletonList(groupId)).stage(stage).build()
        ).stream().findFirst();
    }

    /**
     * Maps each branch id to its message with the highest child count. The comparison is strict,
     * so on ties the earliest message in the list stays: counts 2, 4, 4 keep the first 4.
     */
    private Map<String, Message> getBranchIdToLastMessageMap(List<Message> messages) {
        Map<String, Message> branchIdToLastMessage = new HashMap<>();
        for (Message message : messages) {
            Message.AdditionalData deserializedAdditionalData = message.getDeserializedAdditionalData();
            String branchId = deserializedAdditionalData.getBranchId();
            if (!branchIdToLastMessage.containsKey(branchId)) {
                branchIdToLastMessage.put(branchId, message);
            } else {
                Message currentLastMessageInBranch = branchIdToLastMessage.get(branchId);
                if (deserializedAdditionalData.getChildCount() > currentLastMessageInBranch.getDeserializedAdditionalData().getChildCount()) {
                    branchIdToLastMessage.put(branchId, message);
                }
            }
        }
        return branchIdToLastMessage;
    }

    /**
     * Rotates through duplicate matches per key built from the correlation id and all coordinates.
     * The counter starts at 0, picks that index, then stores index + 1. With 3 matches, successive
     * calls pick 0, 1, 2, and the fourth finds 3, resets to 0 and picks 0. The reset also covers a
     * match list that shrank between calls.
     */
    private MatchedMessage useCacheToFindMessageAmongDuplicates(
        String correlationId,
        String stepId,
        Integer splitIndex,
        Integer multicastIndex,
        String garravanSplitIndex,
        String garravanMultiCastIndex,
        List<MatchedMessage> matchedMessages
    ) {
        int numberOfMatchedMessages = matchedMessages.size();
        MockServiceDuplicatesResolverKey mockServiceDuplicatesResolverKey = new MockServiceDuplicatesResolverKey(
            correlationId, stepId, splitIndex, multicastIndex, garravanSplitIndex, garravanMultiCastIndex
        );
        IMap<MockServiceDuplicatesResolverKey, Integer> mockServiceDuplicatesMap = hazelcastInstance.getMap("mockServiceDuplicatesMap");
        int currentIndex = mockServiceDuplicatesMap.computeIfAbsent(mockServiceDuplicatesResolverKey, k -> 0);
        log.info("{} messages were found by {}. Cache will be used to resolve duplicates. Current index is {}.", numberOfMatchedMessages, mockServiceDuplicatesResolverKey, currentIndex);
        if (numberOfMatchedMessages <= currentIndex) {
            log.warn("Current index ({}) is equal to or bigger than the number of messages ({}). The index will be reset to 0.", currentIndex, numberOfMatchedMessages);
            currentIndex = 0;
        }
        MatchedMessage matchedMessage = matchedMessages.get(currentIndex);
        log.info("resolved message: {}", matchedMessage);
        mockServiceDuplicatesMap.put(mockServiceDuplicatesResolverKey, currentIndex + 1);
        return matchedMessage;
    }

    /**
     * Keeps only the second message's trace properties that are absent from the first message or
     * differ from it, matching keys case-insensitively. First {"Foo":"1"} and second
     * {"foo":"1","Bar":"2"} yield just Bar: 2, unless Bar is in an ignore list or starts with an
     * ignored prefix. Null values become empty strings.
     */
    private HttpHeaders buildHttpHeaders(Message firstMessage, Message secondMessage) {
        Map<String, String> secondMessageProperties = secondMessage.extractTraceMessageHeaderPropertiesAsMap();
        Map<String, String> firstMessageProperties = firstMessage.extractTraceMessageHeaderPropertiesAsMap();
        // If two keys of the first message differ only by case, whichever is iterated last wins
        // the lower-cased slot.
        Map<String, String> lowCasedToNormalFirstMessagePropertiesKeysMap = new HashMap<>();
        for (String firstMessagePropertiesKey : firstMessageProperties.keySet()) {
            lowCasedToNormalFirstMessagePropertiesKeysMap.put(firstMessagePropertiesKey.toLowerCase(), firstMessagePropertiesKey);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        for (Map.Entry<String, String> newPropertyEntry : secondMessageProperties.entrySet()) {
            String newPropertyKey = newPropertyEntry.getKey();
            String newPropertyValue = newPropertyEntry.getValue();
            // An unknown key gives a null lookup key and so a null old value, which counts as a
            // new property.
            String oldPropertyValue = firstMessageProperties.get(lowCasedToNormalFirstMessagePropertiesKeysMap.get(newPropertyKey.toLowerCase()));
            if (oldPropertyValue == null || !oldPropertyValue.equals(newPropertyValue)) {
                if (newPropertyValue == null) {
                    newPropertyValue = "";
                }
                if (StringUtils.equalsAnyIgnoreCase(newPropertyKey, IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES) ||
                    StringUtils.equalsAnyIgnoreCase(newPropertyKey, IntegrationConstants.ProTestingConstants.DEFAULT_CPI_HTTP_HEADERS)) {
                    log.trace("Property {} is changed but will be skipped because it's in default ignore list.", newPropertyKey);
                } else {
                    boolean canBeAdded = true;
                    for (String defaultIgnoredPropertyPrefix : IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES) {
                        if (StringUtils.startsWithIgnoreCase(newPropertyKey, defaultIgnoredPropertyPrefix)) {
                            log.trace("Property {} is changed but will be skipped because it's in default ignore list.", newPropertyKey);
                            canBeAdded = false;
                            break;
                        }
                    }
                    if (canBeAdded) {
                        // set replaces any value already stored under the same header name.
                        responseHeaders.set(newPropertyKey, newPropertyValue);
                    }
                }
            }
        }

        return responseHeaders;
    }
}
