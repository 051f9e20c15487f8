/*
 * Lists the kinds of content kept as blob store entries.
 */
package com.garravan.irt.common.model.enumeration;

public enum BlobStoreEntryType {
    MESSAGE_PAYLOAD,
    TRACKED_OBJECT_PAYLOAD,
    TRANSPORT_TRACES,
    OPERATION_MAPPING_USAGE_REPORT
}
