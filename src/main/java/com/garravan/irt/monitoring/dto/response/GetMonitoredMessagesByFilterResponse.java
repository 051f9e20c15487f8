/*
 * One page of monitored messages plus the total count of matches, so a client can page through
 * them; the list may be shorter than the total.
 */
package com.garravan.irt.monitoring.dto.response;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;

import java.util.List;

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
public class GetMonitoredMessagesByFilterResponse {
    private int totalCount;
    private List<MonitoredMessage> monitoredMessages;
}
