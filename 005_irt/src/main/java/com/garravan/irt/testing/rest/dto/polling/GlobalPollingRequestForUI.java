/*
 * Represents one global polling request for display: its owner, its agent polling views, start and
 * end times, duration, time passed, a filtered flag and a text overview, on top of the shared base
 * fields. It is the only public class among these views. Its builder sits on the constructor so
 * the inherited fields can be set too.
 */
package com.garravan.irt.testing.rest.dto.polling;

import com.garravan.irt.testing.polling.model.WsPollingStatus;

import java.util.Date;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class GlobalPollingRequestForUI extends AbstractPollingRequestForUI {

    private String pollingRequestId;
    private String organizationId;
    private String username;
    private List<AgentPollingRequestForUI> agentPollingRequests;
    private Date startTime;
    private Date endTime;
    private long duration;
    private long timePassed;
    private boolean filtered;
    private String overview;

    @Builder
    public GlobalPollingRequestForUI(WsPollingStatus status, boolean ignoreMessagesCache, String reason, boolean finished, String errorMessage, String entityType, String entityId, String pollingRequestId, String organizationId, String username, List<AgentPollingRequestForUI> agentPollingRequests, Date startTime, Date endTime, long duration, long timePassed, boolean filtered, String overview) {
        super(status, ignoreMessagesCache, reason, finished, errorMessage, entityType, entityId);
        this.pollingRequestId = pollingRequestId;
        this.organizationId = organizationId;
        this.username = username;
        this.agentPollingRequests = agentPollingRequests;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.timePassed = timePassed;
        this.filtered = filtered;
        this.overview = overview;
    }
}
