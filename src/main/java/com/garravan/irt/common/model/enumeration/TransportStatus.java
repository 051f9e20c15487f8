/*
 * Lists the states of a transport: created, awaiting or refused approval, in progress, imported,
 * reverted or canceled.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportStatus {
    CREATED,
    WAITING_FOR_APPROVAL,
    DECLINED,
    IN_PROGRESS,
    IMPORTED,
    REVERTED,
    CANCELED
}
