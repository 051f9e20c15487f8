/*
 * Groups the polling results of a synchronous message: inbound, the outbound message sent before
 * the sync service call, the sync service response and the final outbound message, tied to a root
 * entry.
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

import org.apache.commons.collections4.CollectionUtils;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SyncPiMessageGroup implements PiMessageGroup {
    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    private MessagePollingResult outboundMessageBeforeSyncServiceCallPollingResult;
    private MessagePollingResult syncServiceResponseMessagePollingResult;
    private MessagePollingResult finalOutboundMessagePollingResult;

    /**
     * Returns a new list in that step order, skipping null results; when only inbound and final
     * outbound are set, the list has those two entries, inbound first.
     */
    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        CollectionUtils.addIgnoreNull(messagePollingResults, inboundMessagePollingResult);
        CollectionUtils.addIgnoreNull(messagePollingResults, outboundMessageBeforeSyncServiceCallPollingResult);
        CollectionUtils.addIgnoreNull(messagePollingResults, syncServiceResponseMessagePollingResult);
        CollectionUtils.addIgnoreNull(messagePollingResults, finalOutboundMessagePollingResult);
        return messagePollingResults;
    }
}
