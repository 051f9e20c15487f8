/*
 * Carries the input for detaching tags from tracked object groups: the tag ids, the group ids, a
 * CttObjectSearchRequest and an agent id.
 */
package com.garravan.irt.changetracking.tag.dto;

import com.garravan.irt.common.dto.request.CttObjectSearchRequest;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok generates a builder plus no-argument and all-argument constructors; after the no-argument
 * constructor every field stays null until set.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class DetachTagsFromTrackedObjectGroupsRequest {
    private List<String> tagIds;
    private List<String> trackedObjectGroupIds;
    private CttObjectSearchRequest cttObjectSearchRequest;
    private String agentId;
}
