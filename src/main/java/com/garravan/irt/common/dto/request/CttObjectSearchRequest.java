/*
 * Pairs the agent ids to search with the table filter object; both are null until set.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.rest.request.TrackedObjectsRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Selects the last versions of the tracked objects of agents by the table filter of the web UI.
 */
@Getter
@Setter
@ToString
public class CttObjectSearchRequest {

    private List<String> agentIds;
    private TrackedObjectsRequest trackedObjectsRequest;
}
