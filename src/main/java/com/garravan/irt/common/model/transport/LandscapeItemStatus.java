package com.garravan.irt.common.model.transport;

public enum LandscapeItemStatus {
    WAITING_FOR_APPROVAL,
    DECLINED,
    IN_PROGRESS
}
