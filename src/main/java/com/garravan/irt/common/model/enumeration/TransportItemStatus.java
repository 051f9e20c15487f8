/*
 * Lists the states of one item in a transport, and groups the two states that count as done.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportItemStatus {
    SOURCE,
    NOT_IMPORTED_YET,
    IMPORTED_SUCCESSFULLY,
    SKIPPED_BECAUSE_ALREADY_EXIST,
    REVERTED;

    public boolean isImportedOrSkipped() {
        return this == IMPORTED_SUCCESSFULLY || this == SKIPPED_BECAUSE_ALREADY_EXIST;
    }
}
