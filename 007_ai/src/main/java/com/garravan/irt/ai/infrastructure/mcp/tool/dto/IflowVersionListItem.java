/*
 * Success payload of the version list tool. Name, tracked object id and version entries come from
 * the resolved result, and the url is built from that same tracked object id. Fields that are null
 * are dropped from the JSON.
 */
package com.garravan.irt.ai.infrastructure.mcp.tool.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garravan.irt.ai.domain.iflow.IflowVersionEntry;
import com.garravan.irt.ai.domain.iflow.IflowVersionListResult;
import com.garravan.irt.ai.infrastructure.mcp.tool.GarravanObjectLinkBuilder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IflowVersionListItem(
    String iflowName,
    String trackedObjectId,
    String url,
    List<IflowVersionEntry> versions
) {

    public static IflowVersionListItem from(IflowVersionListResult result, GarravanObjectLinkBuilder linkBuilder) {
        return new IflowVersionListItem(
            result.getIflowName(),
            result.getTrackedObjectId(),
            linkBuilder.buildTrackedObjectUrl(result.getTrackedObjectId()),
            result.getVersions()
        );
    }
}
