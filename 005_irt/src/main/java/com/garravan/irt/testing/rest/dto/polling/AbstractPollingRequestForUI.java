/*
 * Holds the status, flags, messages and entity identity that every polling view shares; they
 * cannot change after construction.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.testing.polling.model.WsPollingStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The generated constructor takes its arguments in field declaration order, and the subclass super
 * calls rely on that order; reordering the String or boolean fields would silently swap values.
 */
@Getter
@AllArgsConstructor
class AbstractPollingRequestForUI {

    private WsPollingStatus status;
    private boolean ignoreMessagesCache;
    private String reason;
    private boolean finished;
    private String errorMessage;
    private String entityType;
    private String entityId;
}
