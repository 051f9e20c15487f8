/*
 * Common contract for the sync, async and bridge message groups, so callers can read the root
 * entry, collect all polling results and set the inbound result without knowing the group kind.
 */
package com.garravan.irt.testing.polling.pi.dto;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.testing.polling.model.MessagePollingResult;

import java.io.Serializable;
import java.util.List;

public interface PiMessageGroup extends Serializable {

    AdapterFrameworkIrtData getRootAfd();

    List<MessagePollingResult> getMessagePollingResults();

    void setInboundMessagePollingResult(MessagePollingResult inboundMessagePollingResult);
}
