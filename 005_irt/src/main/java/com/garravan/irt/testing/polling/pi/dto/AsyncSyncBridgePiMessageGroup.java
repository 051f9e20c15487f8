/*
 * Groups the polling results of an async-to-sync bridge message: one inbound result, the outbound
 * results of the parent scenario and those of the child scenario, tied to a root entry.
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
public class AsyncSyncBridgePiMessageGroup implements PiMessageGroup {
    private AdapterFrameworkIrtData rootAfd;
    private MessagePollingResult inboundMessagePollingResult;
    private List<MessagePollingResult> parentScenarioOutboundMessagePollingResults;
    private List<MessagePollingResult> childScenarioOutboundMessagePollingResults;

    /**
     * Stores an empty mutable list on first access when null, so callers can add parent-scenario
     * results without a null check.
     */
    public List<MessagePollingResult> getParentScenarioOutboundMessagePollingResults() {
        if (parentScenarioOutboundMessagePollingResults == null) {
            parentScenarioOutboundMessagePollingResults = new ArrayList<>();
        }
        return parentScenarioOutboundMessagePollingResults;
    }

    /**
     * Same lazy initialisation as the parent-scenario list, for child-scenario results.
     */
    public List<MessagePollingResult> getChildScenarioOutboundMessagePollingResults() {
        if (childScenarioOutboundMessagePollingResults == null) {
            childScenarioOutboundMessagePollingResults = new ArrayList<>();
        }
        return childScenarioOutboundMessagePollingResults;
    }

    /**
     * Concatenates into a new list in fixed order: inbound (skipped when null), parent outbounds,
     * child outbounds. With no inbound, two parent and one child result, the list has three
     * entries, parent ones first.
     */
    @Override
    public List<MessagePollingResult> getMessagePollingResults() {
        List<MessagePollingResult> messagePollingResults = new ArrayList<>();
        CollectionUtils.addIgnoreNull(messagePollingResults, inboundMessagePollingResult);
        messagePollingResults.addAll(getParentScenarioOutboundMessagePollingResults());
        messagePollingResults.addAll(getChildScenarioOutboundMessagePollingResults());
        return messagePollingResults;
    }
}
