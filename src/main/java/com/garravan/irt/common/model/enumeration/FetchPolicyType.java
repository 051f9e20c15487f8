/*
 * Lists how a recording request selects messages: by time window, by message ids or by chosen
 * groups.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which messages a recording request fetches.
 */
public enum FetchPolicyType {
    FUTURE_MESSAGES,
    HISTORIC_MESSAGES,
    MPL_IDS,
    FETCH_CHOSEN_MESSAGE_GROUPS;

    /**
     * Policies that look messages up by time rather than by given ids.
     */
    public static Set<FetchPolicyType> futureOrHistoricFetchPolicyTypes() {
        // A new EnumSet is built on each call, so a caller may change it without affecting others.
        return EnumSet.of(FUTURE_MESSAGES, HISTORIC_MESSAGES);
    }
}
