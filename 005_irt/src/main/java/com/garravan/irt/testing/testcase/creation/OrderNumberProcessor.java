/*
 * Computes and checks the order numbers that let recorded messages of an integration object be
 * matched when they are compared during testing. Message groups are maps from a key to a pair: the
 * left side is the inbound message list and the right side is outbound message lists keyed by
 * string. calculateOrderNumbersForFilteredGroupedMessages walks each group, resolves comparison
 * settings once per distinct key, and sends every message through
 * calculateOrderNumberForciblyIfPossible. That method sets the number either from the SAP
 * application id or through OrderNumberHelper with a lazily loaded payload. validateOrderNumber
 * rejects duplicate numbers among messages that must be told apart.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.Utils;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.creation.exception.DuplicatedOrderNumberException;
import com.garravan.irt.testing.testcase.message.ExternalBaselineOrderNumberResolver;
import com.garravan.irt.testing.testcase.message.OrderNumberHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class OrderNumberProcessor {

    /**
     * Payload source used only when no in-memory payload map is supplied.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Supplies the comparison settings that feed order number calculation.
     */
    private final SharedConfigService sharedConfigService;

    /**
     * Passed straight to OrderNumberHelper; false when the property is not configured.
     */
    @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}")
    private boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Checks order numbers already set on the grouped messages and throws on the first duplicate
     * found; returns normally when all are unique.
     */
    public void validateOrderNumber(
            IntegrationObject agentObject,
            Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages,
            boolean checkInbound,
            String recordingRequestId
    ) {
        // Objects on the API management platform are never validated.
        if (agentObject.getPlatform().equals(Platform.API_MANAGEMENT)) {
            return;
        }

        if (checkInbound) {
            Collection<Pair<List<Message>, Map<String, List<Message>>>> values = groupedMessages.values();
            List<Message> inboundMessages = new ArrayList<>();
            for (Pair<List<Message>, Map<String, List<Message>>> value : values) {
                // Only the first inbound message of each group takes part in the check; a group
                // with an empty inbound list makes get(0) throw.
                inboundMessages.add(value.getLeft().get(0));
            }
            Set<String> usedOrderNumbers = new HashSet<>();
            for (Message inboundMessage : inboundMessages) {
                String orderNumber = inboundMessage.getOrderNumber();
                // A null order number is tracked like any other value, so two groups with null
                // numbers also count as a duplicate.
                if (!usedOrderNumbers.contains(orderNumber)) {
                    usedOrderNumbers.add(orderNumber);
                } else {
                    throw new ApplicationException(String.format(
                            "Duplicated order number found among inbound messages: %s.\n" +
                            "Order numbers for inbound messages of BASELINE test case must be unique, otherwise it will not be possible to compare messages while testing. Please, change or add new order expressions.\n " +
                            "Agent Object: %s.%s",
                            orderNumber,
                            agentObject.getObjectData().getTitle(),
                            agentObject.getRecordingConfiguration() != null && StringUtils.isNotBlank(agentObject.getRecordingConfiguration().getOrderExpressions())
                                    ? "\nApplied expressions:\n" + agentObject.getRecordingConfiguration().getOrderExpressions()
                                    : ""
                    ));
                }
            }
        }

        // Outbound uniqueness is checked within each group separately, so the same number may
        // repeat across groups.
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : groupedMessages.values()) {
            List<Message> flatOutboundMessagesList = new ArrayList<>();
            messageGroup.getRight().values().forEach(flatOutboundMessagesList::addAll);
            // Outbound lists are flattened and regrouped by buildHashAndStage, so numbers need
            // only be unique among messages sharing that key; for example two messages numbered
            // "A" under different keys pass, but under the same key they throw.
            Map<String, List<Message>> messagesPerReceiverMap = Utils.buildMultiValueMapFromList(flatOutboundMessagesList, Message::buildHashAndStage, Message::getSelf);
            for (Map.Entry<String, List<Message>> messagesPerReceiverMapEntry : messagesPerReceiverMap.entrySet()) {
                Set<String> usedOrderNumbers = new HashSet<>();
                for (Message outboundMessage : messagesPerReceiverMapEntry.getValue()) {
                    if (!usedOrderNumbers.contains(outboundMessage.getOrderNumber())) {
                        usedOrderNumbers.add(outboundMessage.getOrderNumber());
                    } else {
                        // The recording request id travels with the exception as extra data, apart
                        // from the message text.
                        throw new DuplicatedOrderNumberException(String.format(
                                "Duplicated order number found for outbound message (inb. group: %d, outb. group: %d, stage: %s, receiver: %s): %s.\n" +
                                "Order numbers must be unique for the same receiver, otherwise it will not be possible to compare messages while testing. Please, change or add new order expressions.\n " +
                                "Agent Object: %s.%s",
                                outboundMessage.getGroupIdInt(),
                                outboundMessage.getOutboundGroupIdInt(),
                                outboundMessage.getStage().getStageNumber(),
                                outboundMessage.getTitle(),
                                outboundMessage.getOrderNumber(),
                                agentObject.getObjectData().getTitle(),
                                agentObject.getRecordingConfiguration() != null && StringUtils.isNotBlank(agentObject.getRecordingConfiguration().getOrderExpressions())
                                        ? "\nApplied expressions:\n" + agentObject.getRecordingConfiguration().getOrderExpressions()
                                        : ""
                        ), Collections.singletonMap("recordingRequestId", recordingRequestId));
                    }
                }
            }
        }
    }

    /**
     * Sets order numbers on every inbound and outbound message of each group, in place on the
     * message objects.
     */
    public void calculateOrderNumbersForFilteredGroupedMessages(
            IntegrationObject integrationObject,
            Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages,
            Map<String, byte[]> messageIdToPayload,
            boolean batchMode
    ) {
        // Lives for one call only; values are wrapped in Optional so that a lookup returning null
        // is still stored and not repeated, since computeIfAbsent stores nothing for a null
        // result.
        Map<ComparisonSettings.Key, Optional<ComparisonSettings>> comparisonSettingsPerKey = new HashMap<>();

        for (Pair<List<Message>, Map<String, List<Message>>> pair : filteredGroupedMessages.values()) {

            List<Message> inboundMessages = pair.getLeft();
            Map<String, List<Message>> outboundMessagesMap = pair.getRight();

            // The whole group uses settings chosen by the first inbound message's message and
            // partner properties; an empty inbound list makes get(0) throw.
            String messageProperty = inboundMessages.get(0).getDeserializedAdditionalData().getMessage();
            String partnerProperty = inboundMessages.get(0).getDeserializedAdditionalData().getPartner();

            ComparisonSettings.Key comparisonSettingsKey = new ComparisonSettings.Key(messageProperty, partnerProperty, null, integrationObject.getId());
            Optional<ComparisonSettings> cachedComparisonSettings = comparisonSettingsPerKey.computeIfAbsent(
                    comparisonSettingsKey,
                    key -> Optional.ofNullable(
                            sharedConfigService.getMostSuitableComparisonSettings(
                                    messageProperty,
                                    partnerProperty,
                                    null,
                                    integrationObject.getId(),
                                    true
                            )
                    )
            );
            // Null here is allowed and is handled in calculateOrderNumberForciblyIfPossible.
            ComparisonSettings comparisonSettings = cachedComparisonSettings.orElse(null);

            for (Message inboundMessage : inboundMessages) {
                calculateOrderNumberForciblyIfPossible(integrationObject, inboundMessage, messageIdToPayload, false, comparisonSettings, batchMode);
            }

            for (List<Message> outboundMessages : outboundMessagesMap.values()) {
                for (Message outboundMessage : outboundMessages) {
                    // The single-outbound flag is true only when the group has exactly one
                    // outbound list holding exactly one message; two lists of one message each
                    // give false.
                    calculateOrderNumberForciblyIfPossible(
                            integrationObject,
                            outboundMessage,
                            messageIdToPayload,
                            MapUtils.size(outboundMessagesMap) == 1 && CollectionUtils.size(outboundMessages) == 1,
                            comparisonSettings,
                            batchMode
                    );
                }
            }
        }
    }

    /**
     * Sets the message's order number, or leaves it unchanged when neither comparison settings nor
     * a recording configuration exists.
     */
    public void calculateOrderNumberForciblyIfPossible(
            IntegrationObject integrationObject,
            Message message,
            Map<String, byte[]> messageIdToPayload,
            boolean groupHasOnlyOneOutboundMessage,
            ComparisonSettings comparisonSettings,
            boolean batchMode
    ) {
        // The SAP application id route takes priority and ignores comparison settings and the
        // recording configuration.
        if (shouldInitializeInboundOrderNumberFromSapApplicationId(message, integrationObject)) {
            String sapApplicationId = message.getDeserializedAdditionalData().getSapApplicationId();
            String orderNumber = ExternalBaselineOrderNumberResolver.resolveFromSapApplicationId(sapApplicationId);
            message.setOrderNumber(orderNumber);
            return;
        }
        // Without either source of order expressions there is nothing to calculate from, so the
        // existing number is kept.
        if (integrationObject.getRecordingConfiguration() == null && comparisonSettings == null) {
            return;
        }
        String orderNumber = OrderNumberHelper.calculateOrderNumber(
                message,
                comparisonSettings,
                integrationObject.getRecordingConfiguration(),
                forciblyUseOnlyAlphanumericOrderNumbers,
                groupHasOnlyOneOutboundMessage,
                () -> {
                    // The payload is fetched only if OrderNumberHelper calls the supplier. When a
                    // payload map is given it alone is used: a missing id yields null rather than
                    // a blob store lookup.
                    if (messageIdToPayload != null) {
                        return messageIdToPayload.get(message.getId());
                    }

                    // batchMode is only forwarded to the DAO lookup.
                    BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(message.getPayloadId(), batchMode);
                    return payloadEntry.getDecompressedPayload();
                }
        );
        message.setOrderNumber(orderNumber);
    }

    /**
     * True only for inbound messages of a CPI object whose data enables the SAP application id
     * option; the short-circuit order means the non-null check runs before the object is
     * dereferenced.
     */
    private boolean shouldInitializeInboundOrderNumberFromSapApplicationId(Message recordedMessage, IntegrationObject integrationObject) {
        return recordedMessage.getDirection() == Direction.INBOUND &&
                Objects.nonNull(integrationObject) &&
                integrationObject.getPlatform().isCpi() &&
                integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isInitInboundMessageOrderNumberFromSapApplicationId();
    }
}
