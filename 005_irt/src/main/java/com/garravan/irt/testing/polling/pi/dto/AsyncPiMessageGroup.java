/*
 * Groups the polling results of an asynchronous message: one inbound result plus any number of
 * outbound results, tied to a root entry. It exposes them as one combined list through the shared
 * group interface.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.testing.polling.model.MessagePollingResult;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AsyncPiMessageGroup implements PiMessageGroup {

    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    private List<MessagePollingResult> outboundMessagePollingResults;

    /**
     * The builder and all-args constructor can leave the field null, so it is replaced here with a
     * mutable list that is stored back, letting callers add outbound results directly.
     */
    public List<MessagePollingResult> getOutboundMessagePollingResults() {
        if (outboundMessagePollingResults == null) {
            outboundMessagePollingResults = new ArrayList<>();
        }
        return outboundMessagePollingResults;
    }

    /**
     * Builds a fresh list on each call: inbound first if present, then the outbounds in order;
     * changing the returned list does not change the group.
     */
    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        if (inboundMessagePollingResult != null) {
            messagePollingResults.add(inboundMessagePollingResult);
        }
        messagePollingResults.addAll(getOutboundMessagePollingResults());
        return messagePollingResults;
    }
}
