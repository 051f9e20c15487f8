/*
 * Serializable request that lists artifacts both as plain ids and as ArtifactForRestoringDto
 * entries, names the Agent to use, and carries a deploy-restored-IFlows flag that stays false
 * unless set.
 */
package com.garravan.irt.changetracking.artifactrestoring.dto;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RestoreArtifactsRequest implements Serializable {

    private List<String> artifactIds;
    private boolean deployRestoredIFlows = false;
    private List<ArtifactForRestoringDto> artifactsForRestoring;
    private Agent agent;
}
