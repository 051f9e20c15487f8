package com.garravan.irt.common.model.transport;

public enum TransportApprovalStatus {
    APPROVED,
    DECLINED
}
