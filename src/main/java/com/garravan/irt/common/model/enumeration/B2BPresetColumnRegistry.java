package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;

/**
 * Columns of the B2B scenario table that a preset may show; the key is the name the UI sends.
 */
public enum B2BPresetColumnRegistry {
    DIRECTION("direction"),
    SENDER_ADAPTER_TYPE("senderAdapterType"),
    SENDER_DOCUMENT_STANDARD("senderDocumentStandard"),
    SENDER_MESSAGE_TYPE("senderMessageType"),
    SENDER_MESSAGE_VERSION("senderMessageVersion"),
    INITIATOR_SENDER_ID("initiatorSenderId"),
    INITIATOR_SENDER_QUALIFIER("initiatorSenderQualifier"),
    INITIATOR_RECEIVER_ID("initiatorReceiverId"),
    INITIATOR_RECEIVER_QUALIFIER("initiatorReceiverQualifier");

    private final String columnKey;

    B2BPresetColumnRegistry(String columnKey) {
        this.columnKey = columnKey;
    }

    public String getColumnKey() {
        return columnKey;
    }

    public static boolean isValidColumnKey(String columnKey) {
        return Arrays.stream(values()).anyMatch(column -> column.columnKey.equals(columnKey));
    }
}
