/*
 * Lists the CPI and PI/PO object kinds that can be recorded and tested; of these, only IFLOW and
 * CHAIN count as iFlow-related.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Kind of object that can be recorded and tested.
 */
public enum IntegrationObjectType {
    IFLOW,
    CHAIN,
    EVENT_MESH,
    B2B_SCENARIO,
    ICO,
    RECEIVER_DETERMINATION,
    SENDER_AGREEMENT,
    RECEIVER_AGREEMENT;

    /**
     * @return true for CPI objects built on iFlows (a single iFlow or a chain of iFlows)
     */
    public boolean isCpiIFlowRelated() {
        return this == IFLOW || this == CHAIN;
    }
}
