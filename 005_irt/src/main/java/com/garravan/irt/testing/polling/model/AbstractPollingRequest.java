/*
 * Base state for every polling request: its status (INITIAL by default), the finished flag, the
 * reason and the error text. A static helper carries a cancellation from an old request over to
 * its replacement.
 */
package com.garravan.irt.testing.polling.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class AbstractPollingRequest implements Serializable {

    protected WsPollingStatus status = WsPollingStatus.INITIAL;

    protected boolean ignoreMessagesCache;

    protected String reason;

    protected boolean finished;

    protected String errorMessage;

    /**
     * A newer copy cannot undo a cancellation. If the old status is CANCELED, the new one becomes
     * CANCELED. If the old status is NEED_TO_CANCEL, the new one becomes NEED_TO_CANCEL unless it
     * is already CANCELED. For example, old NEED_TO_CANCEL and new IN_PROGRESS gives
     * NEED_TO_CANCEL. The old request must be non-null; a null old status changes nothing.
     */
    public static void updateStatusIfNecessary(AbstractPollingRequest oldAbstractPollingRequest, AbstractPollingRequest abstractPollingRequest) {
        if (WsPollingStatus.CANCELED.equals(oldAbstractPollingRequest.getStatus()) &&
                !WsPollingStatus.CANCELED.equals(abstractPollingRequest.getStatus())) {
            abstractPollingRequest.setStatus(WsPollingStatus.CANCELED);
        } else if (WsPollingStatus.NEED_TO_CANCEL.equals(oldAbstractPollingRequest.getStatus()) &&
                !WsPollingStatus.NEED_TO_CANCEL.equals(abstractPollingRequest.getStatus()) &&
                !WsPollingStatus.CANCELED.equals(abstractPollingRequest.getStatus())) {
            abstractPollingRequest.setStatus(WsPollingStatus.NEED_TO_CANCEL);
        }
    }

}
