/*
 * Works out the order number of a message, either from its payload through configured order
 * expressions or by short-cuts that skip the payload. A grouping step counts outbound messages per
 * group id, so callers can pass whether a message's group has exactly one; a setting can then
 * return "1" without parsing. The calculate methods differ in where their settings come from
 * (comparison settings, recording configuration or a test configuration). They also differ in
 * whether payloads go to JsonHelper or DocumentHelper. Payloads are fetched through a callback
 * that is only invoked when extraction actually happens.
 */
package com.garravan.irt.testing.testcase.message;

import com.garravan.commons.DocumentHelper;
import com.garravan.commons.JsonHelper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderNumberHelper {

    /**
     * Counts outbound messages per group id and keeps the ids whose count is exactly one; inbound
     * messages are ignored. Example: outbound A, outbound A, outbound B and inbound C give counts
     * {A=2, B=1} and return [B]. Result order follows the HashMap, so it is unspecified, and a
     * null group id is counted like any other key.
     */
    public static List<String> getGroupIdsHavingOneOutboundMessage(List<Message> messages) {
        List<String> groupIdsHavingOneOutboundMessage = new ArrayList<>();
        Map<String, Integer> groupIdToNumberOfOutboundMessages = new HashMap<>();
        for (Message message : messages) {
            if (Direction.OUTBOUND.equals(message.getDirection())) {
                Integer numberOfOutboundMessagesInTheGroup = groupIdToNumberOfOutboundMessages.getOrDefault(message.getGroupId(), 0);
                groupIdToNumberOfOutboundMessages.put(message.getGroupId(), numberOfOutboundMessagesInTheGroup + 1);
            }
        }
        for (Map.Entry<String, Integer> entry : groupIdToNumberOfOutboundMessages.entrySet()) {
            if (entry.getValue() == 1) {
                groupIdsHavingOneOutboundMessage.add(entry.getKey());
            }
        }
        return groupIdsHavingOneOutboundMessage;
    }

    /**
     * Comparison settings take precedence over the recording configuration when both are given.
     * With neither, the message keeps its current order number and the payload is never loaded.
     */
    public static String calculateOrderNumber(
        Message message,
        ComparisonSettings comparisonSettings,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOnlyOneOutboundMessage,
        GetPayloadCallback<byte[]> getPayloadCallback
    ) {

        if (comparisonSettings == null && recordingConfiguration == null) {
            return message.getOrderNumber();
        }

        String orderExpressions = comparisonSettings != null ?
            comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().getOrderExpressions() :
            recordingConfiguration.getOrderExpressions();

        boolean useAlphaNumericOrderNumber = comparisonSettings != null ?
            comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().isUseAlphaNumericOrderNumber() :
            recordingConfiguration.isUseAlphaNumericOrderNumber();

        boolean dontCalculateOrderNumberForSingleEntry = comparisonSettings != null ?
            comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().isDontCalculateOrderNumberForSingleEntry() :
            recordingConfiguration.isDontCalculateOrderNumberForSingleEntry();

        // The single-entry short-cut applies only to outbound messages here and needs both the
        // setting and the caller's group flag. It returns before the payload callback runs.
        if (Direction.OUTBOUND.equals(message.getDirection())
            && dontCalculateOrderNumberForSingleEntry
            && groupHasOnlyOneOutboundMessage) {
            return "1";
        }

        // Only event mesh messages with a JSON type use the JSON extractor; every other
        // combination falls through to DocumentHelper. The object type must be non-null, since
        // equals is called on it.
        if (message.getObjectType().equals(IntegrationObjectType.EVENT_MESH)
            && FileType.JSON.equals(message.getMessageType())) {
            // The alphanumeric option is on when either the caller forces it or the settings ask
            // for it, and the current order number is passed along as well.
            return JsonHelper.fetchOrderNumberFromJsonPayload(
                getPayloadCallback.apply(),
                message.getMessageType(),
                orderExpressions,
                message.getOrderNumber(),
                forciblyUseOnlyAlphanumericOrderNumbers || useAlphaNumericOrderNumber
            );
        }

        return DocumentHelper.fetchOrderNumberFromPayload(
            getPayloadCallback.apply(),
            message.getMessageType(),
            orderExpressions,
            message.getOrderNumber(),
            forciblyUseOnlyAlphanumericOrderNumbers || useAlphaNumericOrderNumber
        );
    }

    /**
     * Test-configuration variant for event mesh. A null configuration disables the short-cut,
     * passes null order expressions and leaves the alphanumeric option to the forcing flag alone.
     * Unlike the message overload, direction is not checked, so the caller's group flag alone
     * decides the short-cut.
     */
    public static String calculateOrderNumberForEventMesh(
        IntegrationObject.TestConfiguration usedTestConfiguration,
        FileType messageType,
        String oldOrderNumber,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOnlyOneOutboundMessage,
        GetPayloadCallback<byte[]> getPayloadCallback
    ) {
        if (usedTestConfiguration != null && usedTestConfiguration.isDontCalculateOrderNumberForSingleEntry()
            && groupHasOnlyOneOutboundMessage) {
            return "1";
        }
        // JSON payloads go to JsonHelper; any other type, including a null type, goes to
        // DocumentHelper.
        if (FileType.JSON.equals(messageType)) {
            return JsonHelper.fetchOrderNumberFromJsonPayload(
                getPayloadCallback.apply(),
                messageType,
                usedTestConfiguration != null ? usedTestConfiguration.getOrderExpressions() : null,
                oldOrderNumber,
                forciblyUseOnlyAlphanumericOrderNumbers || (usedTestConfiguration != null && usedTestConfiguration.isUseAlphaNumericOrderNumber())
            );
        }
        return DocumentHelper.fetchOrderNumberFromPayload(
            getPayloadCallback.apply(),
            messageType,
            usedTestConfiguration != null ? usedTestConfiguration.getOrderExpressions() : null,
            oldOrderNumber,
            forciblyUseOnlyAlphanumericOrderNumbers || (usedTestConfiguration != null && usedTestConfiguration.isUseAlphaNumericOrderNumber())
        );
    }

    /**
     * Same rules as the event mesh variant, but always extracts with DocumentHelper, whatever the
     * message type.
     */
    public static String calculateOrderNumber(
        IntegrationObject.TestConfiguration usedTestConfiguration,
        FileType messageType,
        String oldOrderNumber,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOnlyOneOutboundMessage,
        GetPayloadCallback<byte[]> getPayloadCallback
    ) {
        if (usedTestConfiguration != null && usedTestConfiguration.isDontCalculateOrderNumberForSingleEntry()
            && groupHasOnlyOneOutboundMessage) {
            return "1";
        }

        return DocumentHelper.fetchOrderNumberFromPayload(
            getPayloadCallback.apply(),
            messageType,
            usedTestConfiguration != null ? usedTestConfiguration.getOrderExpressions() : null,
            oldOrderNumber,
            forciblyUseOnlyAlphanumericOrderNumbers || (usedTestConfiguration != null && usedTestConfiguration.isUseAlphaNumericOrderNumber())
        );
    }

    /**
     * Same rules again, but always extracts with JsonHelper, whatever the message type.
     */
    public static String calculateOrderNumberForJson(
        IntegrationObject.TestConfiguration usedTestConfiguration,
        FileType messageType,
        String oldOrderNumber,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOnlyOneOutboundMessage,
        GetPayloadCallback<byte[]> getPayloadCallback
    ) {
        if (usedTestConfiguration != null && usedTestConfiguration.isDontCalculateOrderNumberForSingleEntry()
            && groupHasOnlyOneOutboundMessage) {
            return "1";
        }

        return JsonHelper.fetchOrderNumberFromJsonPayload(
            getPayloadCallback.apply(),
            messageType,
            usedTestConfiguration != null ? usedTestConfiguration.getOrderExpressions() : null,
            oldOrderNumber,
            forciblyUseOnlyAlphanumericOrderNumbers || (usedTestConfiguration != null && usedTestConfiguration.isUseAlphaNumericOrderNumber())
        );
    }

    /**
     * Deferred payload source: its apply is called at most once per calculation, and only when no
     * short-cut returns first.
     */
    public interface GetPayloadCallback<T> {
        T apply();
    }

}
